package air.stellio.player.Helpers

import air.stellio.player.Utils.Errors

import android.content.Context
import android.provider.MediaStore

/**
 * True only when the newest audio DATE_ADDED is later than CheckMediaChangeWorker.getLastScanTime(). A
 * null cursor, an empty store or any error gives false.
 */
fun Context.isMediaStoreUpdated(): Boolean {
    val projection = arrayOf(MediaStore.Audio.AudioColumns.DATE_ADDED)
    // Sorted newest first so only the first row needs to be read.
    val sortOrder = "${MediaStore.Audio.AudioColumns.DATE_ADDED} DESC"
    val cursor = try {
        contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            sortOrder
        ) ?: return false
    } catch (e: Exception) {
        Errors.toastErrorHandler(e)
        return false
    }

    return try {
        cursor.use {
            // The newest date_added is compared with the time of the last check
            if (cursor.moveToFirst()) {
                val latest = cursor.getLong(0)
                return CheckMediaChangeWorker.getLastScanTime() < latest
            }
        }
        false
    } catch (e: Exception) {
        Errors.toastErrorHandler(e)
        false
    }
}
