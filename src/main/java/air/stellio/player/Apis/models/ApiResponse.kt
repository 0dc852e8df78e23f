/*
 * Generic wrapper whose data comes from the JSON "response" key.
 */
package air.stellio.player.Apis.models

import com.squareup.moshi.Json

class ApiResponse<T> {
    @field:Json(name = "response")
    var data: T? = null
        private set
}
