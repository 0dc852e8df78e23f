package air.stellio.player.Apis

import com.squareup.moshi.JsonAdapter
import org.json.JSONObject

/**
 * Parses an API answer: walks down the JSON objects named by path, then reads what is there with
 * parser. Without ignoreFields, a field the model does not know is an error.
 */
class ApiParser<T>(parser: JsonAdapter<T>, ignoreFields: Boolean, vararg val path: String) {
    private val adapter: JsonAdapter<T> = if (ignoreFields) parser else parser.failOnUnknown()

    fun parse(json: String): T? {
        if (path.isEmpty()) return adapter.fromJson(json)
        var obj = JSONObject(json)
        for (i in 0 until path.size - 1) {
            obj = obj.getJSONObject(path[i])
        }
        val value = obj.opt(path.last()) ?: return null
        if (value == JSONObject.NULL) return null
        // Objects and arrays print as JSON; a string needs its quotes back.
        return adapter.fromJson(if (value is String) JSONObject.quote(value) else value.toString())
    }
}
