/*
 * Runs the multi-select action mode of a VK track list. It trims the shared menu to the actions
 * that apply, then maps each chosen item to a VkApi call, a dialog or the download service over
 * the selected positions of the VkAudios shown. Removals go through subscribeDeleteResult, which
 * takes rows off the list only after VK reports success.
 */
package air.stellio.player.vk.helpers

import air.stellio.player.Fragments.AbsTracksFragment
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Helpers.actioncontroller.AbsTracksActionController
import air.stellio.player.R
import air.stellio.player.Services.DownloadingService
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.io
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.fragments.ToVkPlaylistDialog
import air.stellio.player.vk.plugin.VkAudios
import air.stellio.player.vk.plugin.VkState
import android.view.Menu
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable

/**
 * Actions on several selected VK tracks: add to My music, remove from it or from the playlist,
 * add to a VK playlist, cache, play.
 */
class MultipleActionVkController(fragment: AbsTracksFragment<*, *>) : AbsTracksActionController(fragment) {

    override val menuRes: Int
        get() = R.menu.action_mode_option

    /**
     * Throws if the adapter is missing or its list is not a VkAudios.
     */
    private val vkAudios: VkAudios
        get() = adapter!!.audioList as VkAudios

    override fun addQueueMenuItems(menu: Menu) {
        super.addQueueMenuItems(menu)
        // Files, covers and tags of VK tracks are not edited here.
        menu.removeItem(R.id.itemDeleteFile)
        menu.removeItem(R.id.itemCover)
        menu.removeItem(R.id.itemInfo)
        // Removing from the list is offered only in a state that is not read-only and whose itemId
        // is 1 or 26.
        val state = vkAudios.state as VkState
        if (state.isReadOnly || (state.itemId != 1 && state.itemId != 26)) {
            menu.removeItem(R.id.itemDeleteTrack)
        }
        menu.add(0, R.id.itemLike, 10, R.string.like)
        menu.add(0, R.id.itemDislike, 10, R.string.dislike)
        menu.add(0, R.id.itemDownload, 10, R.string.cache)
    }

    override fun handleMenuAction(menuId: Int, selectedIds: BooleanArray): Boolean {
        val list = vkAudios
        when (menuId) {
            R.id.itemLike -> VkAudioListController.addTracksToMyMusic(list.getSelectedItems(selectedIds), fragment)
            R.id.itemDislike -> subscribeDeleteResult(removeTracks(list, selectedIds), list, selectedIds, fragment)
            // Dislike removes from My music; this removes from the playlist named by the state's
            // secondId.
            R.id.itemDeleteTrack ->
                subscribeDeleteResult(removeTracksFromList((list.state as VkState).secondId, list, selectedIds), list, selectedIds, fragment)
            R.id.itemToPlaylist -> fragment.fragmentManager?.let {
                ToVkPlaylistDialog.newInstance(ArrayList(list.getSelectedItems(selectedIds))).show(it, "ToVkPlaylistDialog")
            }
            // Turns the flags into the positions set to true, e.g. [true, false, true] gives [0,
            // 2].
            R.id.itemDownload -> download(selectedIds.indices.filter { selectedIds[it] })
            R.id.itemPlayAll -> fragment.mainActivity!!.playAudios(list.selectSubset(selectedIds), 0, false, true, true)
            else -> return super.handleMenuAction(menuId, selectedIds)
        }
        // Each handled id reports true; any other id goes to the base controller.
        return true
    }

    /**
     * Caches every track of the list that isn't cached yet.
     */
    fun downloadAll() {
        download((0 until vkAudios.size()).toList())
    }

    private fun download(positions: List<Int>) {
        val list = vkAudios
        val data = positions
            .filter { !list[it].isInCache(false) && !list[it].isExplicit }
            .map { VkAudioListController.createDownloadData(list, it, false) }
        // Cached and explicit tracks are skipped; if none remain, nothing starts and
        // onDownloadStarted is not called.
        if (data.isEmpty()) return
        DownloadingService.startDownload(ArrayList(data))
        fragment.mainActivity?.onDownloadStarted()
    }

    companion object {
        /**
         * Removes the selected tracks from the user's My music.
         */
        fun removeTracks(list: VkAudios, selected: BooleanArray): Observable<Boolean> =
            VkApi.deleteFromMyMusic(list.getSelectedItems(selected))

        /**
         * Removes the selected tracks from the playlist playlistId by saving it with the others.
         */
        fun removeTracksFromList(playlistId: Long, list: VkAudios, selected: BooleanArray): Observable<Boolean> {
            val state = list.state as VkState
            // Keeps a track whose flag is false or lies past the end of the flags, e.g. 4 tracks
            // with [true, false] keep indices 1, 2 and 3.
            val kept = list.list.filterIndexed { i, _ -> i >= selected.size || !selected[i] }
            // Only the last playlist emitted is used, and none becomes an error; it is then saved
            // with its accessKey and the kept tracks.
            return VkApi.getPlaylistVk(state.effectiveOwnerId, playlistId, state.accessHash)
                .lastOrError()
                .toObservable()
                .flatMap { playlist -> VkApi.savePlaylist(playlist.accessKey, playlist, kept) }
        }
    }
}

/**
 * Takes the tracks off the shown list once the removal on VK succeeded, and tells the user.
 */
fun subscribeDeleteResult(observable: Observable<Boolean>, list: VkAudios, selected: BooleanArray, fragment: BaseFragment) {
    // Bound to the fragment until ON_DESTROY, so a later result is not delivered.
    observable
        .io()
        .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
        .subscribe({ result ->
            if (result) {
                // Rows leave the list only on true, so a failed removal keeps them shown.
                list.removeSelected(selected)
                ToastManager.showShort(R.string.successfully)
            } else {
                // A false answer shows a generic error; a thrown error goes to the toast handler
                // instead.
                ToastManager.showShort(R.string.error)
            }
        }, Errors.toastErrorHandler)
}
