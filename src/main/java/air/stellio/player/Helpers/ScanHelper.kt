package air.stellio.player.Helpers

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import android.content.Context

object ScanHelper {
    /**
     * On launch a scan is due when the library was never scanned or is empty, or when the media
     * store holds audio added since the last scan.
     */
    fun isScanRequired(context: Context): Boolean =
            App.pref.getLong(AbsMainActivity.oldScanTimeKey, 0) == 0L
                    || playlistDB.isAllTracksEmpty
                    || context.isMediaStoreUpdated()
}
