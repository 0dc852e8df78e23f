/*
 * Handles the context-menu actions for a single local track in a list: opening its artist or album
 * view, adding it to a playlist, removing it from a playlist, deleting the file and setting it as
 * a ringtone. Menu picks arrive in onMenuItemSelected, where `position` carries the menu item id
 * and `id` the list index. Tag editing and file deletion first pass a folder-access check. When
 * that check does not allow the action at once, the result later comes back through
 * onActivityResult under request code 371 or 372 and is replayed by handleMenuItem. File deletion
 * may ask for confirmation through a SureDialog tagged "DeleteFileSureDialog", whose callback the
 * init block attaches again when an existing dialog is found.
 */
package air.stellio.player.Helpers.actioncontroller

import air.stellio.player.App
import air.stellio.player.Datas.NeoFile
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Dialogs.FoldersChooserDialog
import air.stellio.player.Dialogs.SureDialog
import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.local.AbsTracksLocalFragment
import air.stellio.player.Fragments.local.TracksLocalFragment
import air.stellio.player.Helpers.ActivityResultHandler
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Utils.printDebug
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.io
import air.stellio.player.menu.LocalSection

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.widget.PopupMenu

import io.reactivex.Observable
import io.reactivex.functions.Consumer

class SingleActionLocalListController(
        fragment: BaseFragment,
        absListAudio: LocalAudios,
        tagsEnabled: Boolean
) : SingleActionListController<LocalAudios>(fragment, absListAudio, tagsEnabled), ActivityResultHandler {

    /**
     * The new fragment's state is a copy of the current LocalState switched to the artist section,
     * with the artist name as its title.
     */
    fun openArtist(track: LocalAudio) {
        fragment.refreshList()

        fragment.switchContent(
                TracksLocalFragment().withState((list.state as LocalState).copyWith(
                        item = LocalSection.DEFAULT.artist(),
                        title = track.artist
                )),
                true
        )
    }

    /**
     * Besides the album title, the artist name is stored in the state's `path`, so the album view
     * also has the artist.
     */
    fun openAlbum(track: LocalAudio) {
        fragment.refreshList()

        fragment.switchContent(
                TracksLocalFragment().withState((list.state as LocalState).copyWith(
                        item = LocalSection.DEFAULT.album(),
                        title = track.album,
                        path = track.artist
                )),
                true
        )
    }

    /**
     * The link is offered only for a non-empty artist tag and only when this list is not already
     * an artist section. A fragment that is not an AbsListFragment never blocks it.
     */
    private fun canGoToArtist(audio: LocalAudio): Boolean {
        return !audio.artist.isNullOrEmpty()
                && (fragment !is AbsListFragment<*, *, *> || fragment.state.itemId != LocalSection.DEFAULT.artist())
    }

    private fun canGoToAlbum(audio: LocalAudio): Boolean {
        return !audio.album.isNullOrEmpty()
                && (fragment !is AbsListFragment<*, *, *> || fragment.state.itemId != LocalSection.DEFAULT.album())
    }

    /**
     * Only this controller's two codes are claimed, so onActivityResult returns false for any
     * other request and leaves it to other handlers.
     */
    private fun isFolderChooserRequest(requestCode: Int): Boolean {
        return requestCode == deleteFileRequestCode
                || requestCode == infoRequestCode
    }

    /**
     * Returns null for an index past the end or for a track with no usable album link, so no
     * footer action is shown.
     */
    override fun getFooterAction(pos: Int): (() -> Unit)? {
        val audio = list.getOrNull(pos) ?: return null
        return if (canGoToAlbum(audio)) {
            { openAlbum(audio) }
        } else null
    }

    /**
     * One shared error consumer for the delete chain, which only prints the error.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            e.printDebug()
        }
    }

    /**
     * Refused with a wait toast while MediaScanner is scanning. Otherwise the single track is
     * wrapped in a list and passed with the current state to the add-to-playlist flow. Nothing
     * happens if there is no fragment manager.
     */
    protected fun showTrackInfo(audio: LocalAudio) {
        if (MediaScanner.isScanning) {
            ToastManager.showPleaseWait()
            return
        }

        val fm = fragmentManager ?: return
        AbsTracksLocalFragment.addToPlaylist(SingleActionListController.listOf(audio), list.state, fm)
    }

    @SuppressLint("CheckResult")
    private fun showTagsDialog(position: Int) {
        val audio = list.getOrNull(position) ?: return

        val activity = fragment.mainActivity!!
        // Runs on the thread chosen by io(). The file is deleted first. Then, inside one
        // transaction, the track is removed from every playlist and from playlist 0, and its row
        // is deleted from alltracks by matching _data to the path. endTransaction in the finally
        // block rolls back if any step throws before setTransactionSuccessful.
        Observable.fromCallable {
            val path = audio.getUrl()
            val file = NeoFile.newInstance(path)
            file.delete()

            playlistDB.db.beginTransactionNonExclusive()
            try {

            for (playlist in playlistDB.playlistItems)
                playlistDB.deleteTrack(audio, playlist.albumId)

            playlistDB.deleteTrack(audio, 0)
            playlistDB.db.delete("alltracks", "_data = ?", arrayOf(path))
            playlistDB.allFolders
            playlistDB.db.setTransactionSuccessful()
            } finally {
            playlistDB.db.endTransaction()
            }
            // Removal from the MediaStore happens only after the database transaction has ended.
            AbsTracksLocalFragment.deleteFromMediaStore(activity, path)
        }.io().subscribe({
            // The list may have shrunk while the delete ran, so removal happens only if the index
            // is still in range. When this list is the playing queue (same state, queue modified,
            // equal size), the row is removed through editQueue so the service and the list stay
            // in step.
            if (list.size() > position) {
                if (list.state.queueModified != 0
                        && list.state == PlayingService.state
                        && list.size() == PlayingService.audios.size()) {
                    fragment.mainActivity?.editQueue { audios -> audios.removeAt(position) }
                } else {
                    list.removeAt(position)
                }
            }
        }, ErrorLogger)
    }

    /**
     * Removes the track only from the playlist whose id is stored as a number string in the
     * state's `path`; the file stays on disk. `toLong()` throws on a null or non-numeric path.
     */
    private fun deleteTrack(position: Int) {
        if (MediaScanner.isScanning) {
            ToastManager.showShort(R.string.please_wait)
            return
        }

        val audio = list.getOrNull(position) ?: return
        playlistDB.deleteTrack(audio, (list.state as LocalState).path!!.toLong())
        list.removeAt(position)
    }

    override fun inflateQueueMenu(menu: PopupMenu, position: Int) {
        super.inflateQueueMenu(menu, position)
        menu.inflate(R.menu.action_local_track)
    }

    /**
     * Starts file deletion. If the deleteKey preference is already true, the file is deleted
     * without asking. Otherwise a SureDialog carries the position and hands it back to its
     * callback.
     */
    protected fun toListPosition(position: Int) {
        if (MediaScanner.isScanning) {
            ToastManager.showShort(R.string.please_wait)
            return
        }

        if (App.pref.getBoolean(AbsTracksLocalFragment.deleteKey, false)) {
            showTagsDialog(position)
        } else {
            val dialog = SureDialog.newInstance(
                    AbsTracksLocalFragment.deleteKey,
                    ResourcesHelper.getString(R.string.delete),
                    position
            )
            dialog.setCallback { showTagsDialog(it) }
            // This tag must match the one looked up in init, or the callback is lost after
            // recreation.
            dialog.showDialog(fragment.parentFragmentManager, "DeleteFileSureDialog")
        }
    }

    override fun populateMenu(menu: Menu, position: Int) {
        super.populateMenu(menu, position)
        val audio = list.getOrNull(position)

        // "Delete track" is offered only in a playlist section whose state has addValue 1, as
        // SingleActionPlaylistController sets for selected playlists. The orders 4, 7 and 10 place
        // the added items among the others.
        if (canUseActions()) {
            if (list.state.itemId == LocalSection.DEFAULT.playlist()
                    && (list.state as LocalState).addValue == 1) {
                menu.add(
                        0,
                        R.id.itemDeleteTrack,
                        10,
                        R.string.delete_track
                ).setIcon(ResourcesHelper.getDrawableFromAttr(
                        R.attr.context_menu_ic_delete_song,
                        fragment.context!!
                ))
            }
        }

        if (audio != null && canGoToArtist(audio)) {
            menu.add(
                    0,
                    R.id.itemGotoArtist,
                    4,
                    R.string.gotoArtist
            ).setIcon(ResourcesHelper.getDrawableFromAttr(
                    R.attr.context_menu_ic_goto_artist,
                    fragment.context!!
            ))
        }

        if (audio != null && canGoToAlbum(audio)) {
            menu.add(
                    0,
                    R.id.itemGotoAlbum,
                    7,
                    R.string.gotoAlbum
            ).setIcon(ResourcesHelper.getDrawableFromAttr(
                    R.attr.context_menu_ic_goto_album,
                    fragment.context!!
            ))
        }
    }

    /**
     * Replays an action once folder access has been granted; `caller` is the list index stored in
     * the chooser callback.
     */
    protected fun handleMenuItem(caller: Int, menuCallerId: Int) {
        if (menuCallerId == infoRequestCode) {
            showInfo(caller)
        } else if (menuCallerId == deleteFileRequestCode) {
            toListPosition(caller)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns true for this controller's codes even when no callback can be parsed, so the
        // result is consumed either way.
        if (resultCode == Activity.RESULT_OK && isFolderChooserRequest(requestCode)) {
            val request = FoldersChooserDialog.parseCallback(data, fragment)

            if (request != null) {
                handleMenuItem(request.callbackInt!!, requestCode)
            }

            return true
        }

        return false
    }

    override fun onMenuItemSelected(position: Int, id: Int): Boolean {
        val audio = list.getOrNull(id) ?: return super.onMenuItemSelected(position, id)
        when (position) {
            R.id.itemInfo -> {
                // A track without a file name consumes the selection and does nothing.
                val path = audio.fileName ?: return true
                // When the access check returns false, the info view is not opened here; it can
                // still open later through onActivityResult with infoRequestCode.
                if (MainActivity.canEditTags(path)
                        && MultipleActionLocalController.checkFolderAccess(
                                path,
                                infoRequestCode,
                                fragment,
                                id
                        )) {
                    showInfo(id)
                }
            }

            R.id.itemToPlaylist -> showTrackInfo(audio)

            R.id.itemDeleteFile -> {
                if (MultipleActionLocalController.checkAudioFolderAccess(
                                audio,
                                deleteFileRequestCode,
                                fragment,
                                id
                        )) {
                    toListPosition(id)
                }
            }

            R.id.itemGotoAlbum -> openAlbum(audio)

            R.id.itemGotoArtist -> openArtist(audio)

            R.id.itemDeleteTrack -> deleteTrack(id)

            R.id.itemSetAsRingtone -> fragment.mainActivity!!.setAsRingtone(audio)

            else -> return super.onMenuItemSelected(position, id)
        }
        return true
    }

    /**
     * After a fragment is recreated, a delete dialog left on screen would otherwise confirm
     * without deleting anything.
     */
    init {
        fragment.fragmentManager
                ?.findFragmentByTag("DeleteFileSureDialog")
                ?.let {
                    (it as SureDialog)
                            .setCallback { showTagsDialog(it) }
                }
    }

    companion object {
        private val deleteFileRequestCode = 371
        private val infoRequestCode = 372

        /**
         * Exposes only the info code; the delete code stays private.
         */
        fun getInfoRequestCode() = infoRequestCode
    }
}
