package air.stellio.player.Helpers

import android.content.Intent

/**
 * Handles results delivered to an activity
 */

interface ActivityResultHandler {
    /*
    true если результат обработан
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
