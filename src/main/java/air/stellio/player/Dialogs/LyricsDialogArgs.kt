/*
 * Packs the lyrics dialog's track, its index, the list flag and the icon value into a Bundle under
 * fixed string keys, which readers must match.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Datas.main.AbsAudio

import android.os.Bundle

internal class LyricsDialogArgs(
    private val audio: AbsAudio,
    private val pos: Int,
    private val isAudioFromList: Boolean,
    private val item: Int
) {
    fun fillBundle(bundle: Bundle) = bundle.run {
        putParcelable("track", audio)
        putInt("index_track", pos)
        putBoolean("isAudioFromList", isAudioFromList)
        putInt("icon", item)
    }
}
