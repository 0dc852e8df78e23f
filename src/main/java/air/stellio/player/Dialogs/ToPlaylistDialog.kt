/*
 * Shows the modifiable local playlists so that the tracks passed in the "tracks" argument can be
 * added to one of them. onViewCreated loads the playlists from playlistDB and hands them to
 * PlaylistAdapter. Clicking a row and creating a new playlist both end in addToPlaylist, which
 * writes the tracks on the database scheduler, refreshes the playing list when it holds local
 * audio, and closes the dialog. The adapter's list is the shared state here: playlistsCount, item
 * clicks and createPlaylist all read it, so onViewCreated must run before any of them.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Adapters.InflatingBaseAdapter
import air.stellio.player.Datas.local.LocalAlbum
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Fragments.local.ArtistFragment
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.Async
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.io

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import io.reactivex.Completable
import io.reactivex.Observable

import java.util.ArrayList

class ToPlaylistDialog : AbsToPlaylistDialog<LocalAudio>() {

    private var adapter: PlaylistAdapter<LocalAlbum>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val playlists = playlistDB
                .queryPlaylistItems(canModify = true, excludedId = arguments!!.getLong("hidePls"))
        adapter = PlaylistAdapter(activity!!, playlists) { it.title }
        updateCountText()
        listView.adapter = adapter
    }

    override fun checkNameExists(pls: String): Observable<Boolean> = Observable.fromCallable {
        playlistDB.playlistExists(pls)
    }

    override fun createPlaylist(pls: String) {
        playlistDB.createPlaylist(pls)

        // The list is reloaded from playlistItems, not from the filtered query used in
        // onViewCreated, and the setter notifies the list view.
        adapter!!.playlists = playlistDB.playlistItems
        updateCountText()

        // The new playlist is found by its title; with no match the first entry is used.
        val playlist = adapter!!.playlists.firstOrNull { it.title == pls }
                ?: adapter!!.playlists[0]

        addToPlaylist(playlist)
    }

    override val playlistsCount: Int
        get() = adapter!!.playlists.size

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        addToPlaylist(adapter!!.playlists[position])
    }

    fun addToPlaylist(playlist: LocalAlbum) {
        // fromAction defers the write until subscribe.
        val action = Completable.fromAction {
            // Runs on Async.dbScheduler through io; the completion callback runs after
            // it.
            playlistDB.replaceTracks(audios, playlist.albumId, false)
        }
        action.io(Async.dbScheduler)
                .subscribe {
                    // Refresh the currently playing list when it holds local audio
                    if (PlayingService.audios is LocalAudios) {
                        (PlayingService.audios as LocalAudios).refreshPlaylist(playlist)
                    }
                }
        // The dialog closes right away and does not wait for the write to finish.
        dismiss()
    }

    /**
     * Generic list adapter for a dialog; titleOf turns each item into the text of its row.
     */
    class PlaylistAdapter<T>(context: Context, listPlaylist: ArrayList<T>,
                             private val titleOf: (T) -> String) : InflatingBaseAdapter(context) {

        var playlists: ArrayList<T> = listPlaylist
            set(listPlaylist) {
                // Assigning a new list redraws the rows through notifyDataSetChanged.
                field = listPlaylist
                notifyDataSetChanged()
            }

        override fun getCount(): Int = playlists.size

        override fun getView(position: Int, v: View?, parent: ViewGroup): View {
            val view: View
            val iconHolder: ArtistFragment.DialogsViewHolder
            // A fresh row gets a new holder with the count and dots views hidden and no
            // background. A recycled row reuses the holder stored in its tag.
            if (v == null) {
                view = inflateView(R.layout.dialog_item_playlist, parent)
                iconHolder = ArtistFragment.DialogsViewHolder(view,
                        ResourcesHelper.resolveAttrResourceId(R.attr.dialog_icon_to_playlist, context))
                iconHolder.textCount.visibility = View.GONE
                iconHolder.imageDots.visibility = View.GONE
                view.setBackgroundDrawable(null)
            } else {
                view = v
                iconHolder = v.tag as ArtistFragment.DialogsViewHolder
            }
            iconHolder.textTitle.text = titleOf(playlists[position])
            return view
        }
    }

    override fun isPullEnabled(): Boolean = false

    companion object {
        /**
         * Puts the tracks in the "tracks" argument through withTracks.
         */
        fun newInstance(localAudios: ArrayList<LocalAudio>): ToPlaylistDialog = withTracks(ToPlaylistDialog(), localAudios)

        /** Gives [dialog] the "tracks" argument that AbsToPlaylistDialog reads. */
        fun <T : AbsAudio, D : AbsToPlaylistDialog<T>> withTracks(dialog: D, tracks: ArrayList<T>): D {
            val bundle = Bundle()
            bundle.putParcelableArrayList("tracks", tracks)
            dialog.arguments = bundle
            return dialog
        }

        fun newInstance(localAudios: ArrayList<LocalAudio>,
                        hideLocalID: Long): ToPlaylistDialog {

            val dialog = newInstance(localAudios)
            // Adds the id to the bundle that withTracks created, so onViewCreated leaves that
            // playlist out of the list.
            dialog.arguments?.putLong("hidePls", hideLocalID)
            return dialog
        }
    }
}
