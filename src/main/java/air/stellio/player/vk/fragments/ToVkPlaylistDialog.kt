/*
 * Loads the signed-in user's VK playlists, shows only those the user owns, and sends the selected
 * tracks to the picked playlist or to a newly created one. Loading and creation run through io(),
 * deliver on the main thread and are held in disposables, which are cleared when the view is
 * destroyed.
 */
package air.stellio.player.vk.fragments

import air.stellio.player.Dialogs.AbsToPlaylistDialog
import air.stellio.player.Dialogs.ToPlaylistDialog
import air.stellio.player.R
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.io
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.PlaylistVk
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.data.VkAccount
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * "Add to playlist" for VK tracks: lists the user's VK playlists, adds the tracks to the one picked
 * or to a new one.
 */
class ToVkPlaylistDialog : AbsToPlaylistDialog<VkAudio>() {

    private var adapter: ToPlaylistDialog.PlaylistAdapter<PlaylistVk>? = null
    private val disposables = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts empty and labels each row with the playlist's title.
        adapter = ToPlaylistDialog.PlaylistAdapter(activity!!, ArrayList()) { it.title }
        listView.adapter = adapter
        updateCountText()
        // Only the first selected track goes with the request.
        disposables.add(VkApi.getUserPlaylists(VkAccount.getInstance().userId, audios[0])
            .io()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Playlists owned by other users, such as followed ones, are dropped.
                adapter!!.playlists = ArrayList(it.filter { playlist -> playlist.ownerId == VkAccount.getInstance().userId })
                // Called again so the count matches the loaded list rather than the empty adapter.
                updateCountText()
            }, Errors.toastErrorHandler))
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Exact title match against the loaded list only; before loading ends, or with no adapter yet,
     * it answers false.
     */
    override fun checkNameExists(pls: String): Observable<Boolean> =
        Observable.just(adapter?.playlists?.any { it.title == pls } == true)

    /**
     * The playlist VK returns gets the tracks at once through addToPlaylist, which also closes the
     * dialog.
     */
    override fun createPlaylist(pls: String) {
        disposables.add(VkApi.addPlaylist(pls)
            .io()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ addToPlaylist(it) }, Errors.toastErrorHandler))
    }

    /**
     * Zero until the adapter exists.
     */
    override val playlistsCount: Int
        get() = adapter?.playlists?.size ?: 0

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        addToPlaylist(adapter!!.playlists[position])
    }

    fun addToPlaylist(playlist: PlaylistVk) {
        // The request goes on after the dialog is gone; only a toast reports its end.
        VkApi.addToPlaylist(audios, playlist, false)
            .io()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ ToastManager.showShort(R.string.successfully) }, Errors.toastErrorHandler)
        // Closes without waiting for the request.
        dismiss()
    }

    override fun isPullEnabled(): Boolean = false

    companion object {
        fun newInstance(tracks: ArrayList<VkAudio>): ToVkPlaylistDialog =
            ToPlaylistDialog.withTracks(ToVkPlaylistDialog(), tracks)
    }
}
