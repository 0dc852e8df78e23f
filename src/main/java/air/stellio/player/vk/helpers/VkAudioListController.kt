/*
 * Builds and handles the per-track context menu for VK audio lists. populateMenu decides which
 * items to add from the track's ownership, the list state's itemId (1 and 26 are treated
 * specially), whether the track is cached and whether the state is read-only. onMenuItemSelected
 * then maps the chosen item to an action. Removals are built as boolean observables by
 * MultipleActionVkController and passed to subscribeDeleteResult. Cache deletion updates VkDB, the
 * alltracks table and the visible list. Downloads go to DownloadingService with a DownloadData
 * built in the companion object, which also records the track as recent in the shared force
 * helper.
 */
package air.stellio.player.vk.helpers

import air.stellio.player.App
import air.stellio.player.Datas.NeoFile
import air.stellio.player.Datas.main.DownloadData
import air.stellio.player.Dialogs.DeleteCacheDialog
import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Helpers.actioncontroller.SingleActionListController
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.R
import air.stellio.player.Services.DownloadingService
import air.stellio.player.Services.PlayingService
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.io
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.mergeBooleanObservables
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.fragments.ToVkPlaylistDialog
import air.stellio.player.vk.fragments.VkSearchResultFragment
import air.stellio.player.vk.plugin.VkAudios
import air.stellio.player.vk.plugin.VkPlugin
import air.stellio.player.vk.plugin.VkState

import android.view.Menu

import androidx.lifecycle.Lifecycle

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.functions.Consumer

/**
 * Binds the single-item action controller to VkAudios lists, and casts list.state to VkState
 * wherever it needs secondId, isReadOnly or isCachedList.
 */
class VkAudioListController(fragment: BaseFragment, list: VkAudios, isInAudios: Boolean) : SingleActionListController<VkAudios>(fragment, list, isInAudios) {

    override fun getStateType(): String = VkPlugin.pluginPackage

    // Selection array of the list's size with only this position checked
    fun Int.toListPosition(): BooleanArray {
        // For a list of size 4 and receiver 2 this gives [false, false, true, false]. A receiver
        // outside 0 until size throws.
        val selection = BooleanArray(list.size())
        selection[this] = true
        return selection
    }

    private fun isGotoArtistAvailable(audio: VkAudio): Boolean {
        // Hidden when the artist is empty, or when the current list fragment already shows that same
        // artistOrTitle.
        return !audio.artist.isNullOrEmpty() &&
                (fragment !is AbsListFragment<*, *, *> || (fragment as AbsListFragment<*, *, *>).state.filter != audio.artist)
    }

    /**
     * Refreshes the current list before replacing the content with a search fragment whose state
     * has id 17 and the track's artist as its filter.
     */
    fun openArtistSearch(track: VkAudio) {
        with(fragment) {
            refreshList()
            switchContent(VkSearchResultFragment().withState(VkState(17, itemFilter = track.artist)), true)
        }
    }

    override fun populateMenu(menu: Menu, section: Int) {
        // When no track exists at the section, nothing is added and super.populateMenu is not
        // called.
        val audio = list.getOrNull(section) ?: return
        val isOwnAudio = audio.isOwnAudio
        // For own audio, Dislike is hidden in state 26. Add to playlist is offered when actions
        // are unavailable or the state is neither 1 nor 26.
        if (isOwnAudio) {
            if (list.state.itemId != 26) {
                menu.add(0, R.id.itemDislike, 10, R.string.dislike)
                        .setIcon(ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_ic_delete_phone_song, fragment.context!!))
            }
            if (!canUseActions() || list.state.itemId != 1 && list.state.itemId != 26) {
                menu.add(0, R.id.itemToPlaylist, 10, R.string.add_to_playlist)
                        .setIcon(ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_ic_add_playlist, fragment.context!!))
            }
        } else {
            menu.add(0, R.id.itemToPlaylist, 10, R.string.add_to_playlist)
                    .setIcon(ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_ic_add_playlist, fragment.context!!))
        }
        // Like is offered for tracks that are not own audio, or for any track in state 26, and
        // only when firstHash is non-empty.
        if (!isOwnAudio || list.state.itemId == 26) {
            val emptyableSecondHash = audio.firstHash
            if (!emptyableSecondHash.isNullOrEmpty()) {
                menu.add(0, R.id.itemLike, 10, R.string.like)
                        .setIcon(ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_ic_add_my, fragment.context!!))
            }
        }

        // Exactly one of Delete cache and Cache is added, depending on whether VkDB reports the
        // track as cached.
        if (VkDB.instance.isCached(audio)) {
            menu.add(0, R.id.itemDeleteCache, 10, R.string.delete_cache)
                    .setIcon(ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_ic_delete_cache, fragment.context!!))
        } else {
            menu.add(0, R.id.itemDownload, 10, R.string.cache)
                    .setIcon(ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_ic_cache, fragment.context!!))
        }

        // Delete track appears only in states 1 and 26 and only when the VkState is not read-only.
        if (list.state.itemId == 1 || list.state.itemId == 26) {
            if (!(list.state as VkState).isReadOnly) {
                menu.add(0, R.id.itemDeleteTrack, 10, R.string.delete_track)
                        .setIcon(ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_ic_delete_song, fragment.context!!))
            }
        }
        if (isGotoArtistAvailable(audio)) {
            // Uses order 4 while the other items use 10, so this item is placed ahead of them.
            menu.add(0, R.id.itemGotoArtist, 4, R.string.gotoArtist)
                    .setIcon(ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_ic_goto_artist, fragment.context!!))
        }
        // Info is removed when the track is not own audio or lacks the second hash part, and is
        // also not in cache.
        if (!audio.isOwnAudio || !audio.hasSecondHashPart) {
            if (!audio.isInCache(false)) {
                menu.removeItem(R.id.itemInfo)
            }
        }
        super.populateMenu(menu, section)
    }

    override fun onMenuItemSelected(itemId: Int, section: Int): Boolean {
        // A missing track sends every item to the superclass handler.
        val track = list.getOrNull(section) ?: return super.onMenuItemSelected(itemId, section)
        when (itemId) {
            R.id.itemLike -> addTracksToMyMusic(arrayListOf(track), fragment)
            R.id.itemDislike -> {
                // In states 1 and 26, Dislike merges two removals (from the user's tracks and from
                // the list with secondId) into one boolean result. Elsewhere only the first
                // removal runs.
                val needDeleteSecondAudio = list.state.itemId == 1 || list.state.itemId == 26
                val observable = when (needDeleteSecondAudio) {
                    true -> listOf(MultipleActionVkController.removeTracks(list, section.toListPosition()),
                            MultipleActionVkController.removeTracksFromList((list.state as VkState).secondId, list, section.toListPosition())
                    ).mergeBooleanObservables()
                    false -> MultipleActionVkController.removeTracks(list, section.toListPosition())
                }
                subscribeDeleteResult(observable, list, section.toListPosition(), fragment)
            }
            R.id.itemGotoArtist -> openArtistSearch(track)
            R.id.itemToPlaylist -> showAddToPlaylistDialog(track)
            R.id.itemDeleteCache -> deleteCachedTrack(section, track)
            R.id.itemDownload -> startDownload(track, section)
            R.id.itemDeleteTrack -> subscribeDeleteResult(MultipleActionVkController.removeTracksFromList((list.state as VkState).secondId, list, section.toListPosition()), list, section.toListPosition(), fragment)
            R.id.itemInfo -> showInfo(section)
            else -> return super.onMenuItemSelected(itemId, section)
        }
        // Returning true marks every item matched above as handled.
        return true
    }

    protected fun showAddToPlaylistDialog(track: VkAudio) {
        // Does nothing when there is no fragment manager.
        val fm = fragmentManager
        fm?.let {
            ToVkPlaylistDialog.newInstance(arrayListOf(track)).show(it, "ToVkPlaylistDialog")
        }
    }

    protected fun deleteCachedTrack(section: Int, track: VkAudio) {
        // The path returned by getCoverPath is treated as the cached file to delete. A null path
        // only shows an error toast.
        val coverPath = VkDB.instance.getCoverPath(track)
        if (coverPath == null) {
            ToastManager.showShort(R.string.error)
        } else {
            val file = NeoFile.newInstance(coverPath)
            if (file.exists()) {
                // With the "cache_no_ask" preference set, the file is deleted immediately and
                // bookkeeping runs only if the delete succeeds. Otherwise DeleteCacheDialog takes
                // over, receiving the path, track, section and plugin package.
                if (App.pref.getBoolean("cache_no_ask", false)) {
                    if (file.delete()) {
                        performCacheDelete(section, file, track)
                    } else {
                        ToastManager.showShort(R.string.error)
                    }
                } else {
                    val fm = fragmentManager ?: return
                    DeleteCacheDialog.newInstance(coverPath, track, section, VkPlugin.pluginPackage)
                            .showIfAbsent(fm, "DeleteCacheDialog")
                }
            } else {
                // A file that is already gone still has its database and list records cleared.
                performCacheDelete(section, file, track)
            }
        }
    }

    private fun performCacheDelete(section: Int, file: NeoFile, track: VkAudio) {
        // Clears the VkDB record keyed by path, owner and audio id.
        VkDB.instance.deleteCachedFile(file.getAbsolutePath(), track.ownerId, track.audioId)
        if (!MediaScanner.fullScan) {
            // The alltracks row for the path is deleted only when MediaScanner.fullScan is false.
            playlistDB.db.delete("alltracks", "_data = ?", arrayOf(file.getAbsolutePath()))
        }
        // The row leaves the visible list only in a cached-tracks list where actions are allowed.
        if ((list.state as VkState).isCachedList && canUseActions()) {
            removeAudioAt(section, track)
        }
        fragment.mainActivity!!.onCacheDeleted()
    }

    private fun startDownload(track: VkAudio, section: Int) {
        // Tracks that are already cached return without feedback. Explicit tracks show their
        // errorMessage and are not downloaded.
        if (track.isInCache(false)) return

        if (track.isExplicit) {
            ToastManager.showShortMessage(track.errorMessage)
            return
        }
        // Queues a single DownloadData for this section, using the controller's tagsEnabled flag.
        DownloadingService.startDownload(arrayListOf(VkAudioListController.createDownloadData(list, section, tagsEnabled)))
        finishMainActivity()
    }

    /**
     * Only notifies the main activity, if present, that a download started.
     */
    private fun finishMainActivity() {
        fragment.mainActivity?.onDownloadStarted()
    }

    companion object {

        /**
         * Stateless singleton shared by every addTracksToMyMusic call. It maps the boolean result
         * to a success or error toast.
         */
        private object ShowResultConsumer : Consumer<Boolean> {
            override fun accept(result: Boolean) {
                // Errors do not reach here; they go to Errors.toastErrorHandler.
                if (result) {
                    ToastManager.showShort(R.string.successfully)
                } else {
                    ToastManager.showShort(R.string.error)
                }
            }
        }

        fun addTracksToMyMusic(tracks: List<VkAudio>, fragment: BaseFragment) {
            // The subscription is disposed when the fragment reaches ON_DESTROY, so a result
            // arriving later shows no toast.
            VkApi.addToMyMusic(tracks)
                    .io()
                    .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
                    .subscribe(ShowResultConsumer, Errors.toastErrorHandler)
        }

        /**
         * Registers the audio as recent in the shared force helper before building the data. Tags
         * are written when isTagsEnabled is true or the player's tagMode is 0. The file path comes
         * from VkAudioPaths under PlayingService.cachePath, and the URL data comes from the list
         * at the same position.
         */
        fun createDownloadData(list: VkAudios, position: Int, isTagsEnabled: Boolean): DownloadData {
            val audio = list[position]
            with(SearchVkUrlHelper.searchForceVkUrlHelper) {
                addRecentAudio(audio)
            }
            return DownloadData(audio,
                    VkAudioPaths.getPath(audio, PlayingService.cachePath),
                    list.state,
                    isTagsEnabled || PlayingService.preferences.tagMode == 0,
                    list.getUrlData(position))
        }
    }
}
