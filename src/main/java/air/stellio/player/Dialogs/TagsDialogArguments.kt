/*
 * Writes the tag dialog's launch arguments into a Bundle under fixed keys; note that the item
 * value is stored under "icon".
 */
package air.stellio.player.Dialogs

import air.stellio.player.App
import air.stellio.player.Datas.main.AbsAudio

import android.os.Bundle

internal class TagsDialogArguments(
    private val audioList: ArrayList<AbsAudio>,
    private val positionList: ArrayList<Int>,
    private val isAudioFromList: Boolean,
    private val isTrack: Boolean,
    private val item: Int,
    private val groupByArtist: Boolean?
) : (Bundle) -> Unit {
    override fun invoke(args: Bundle) {
        args.putParcelableArrayList("tracks", audioList)
        args.putIntegerArrayList("positionList", positionList)
        args.putBoolean("isAudioFromList", isAudioFromList)
        args.putBoolean("is_track", isTrack)
        args.putInt("icon", item)
        // A null groupByArtist falls back to the sortAlbums_top_check_add preference, which is
        // false if unset.
        args.putBoolean("is_group_by_artist", groupByArtist
                ?: App.pref.getBoolean("sortAlbums_top_check_add", false))
    }
}
