/*
 * Handles the context-menu actions for one folder in the folders list: deleting it from disk and
 * from the track database, hiding it from the store, opening the rename dialog, and showing tags.
 * handleMenuItem first checks folder access with checkFolderAccess and then shows a confirmation
 * through showSureDialog. getSureCallback maps the confirmation key to the delete or hide step.
 * Actions keyed by id can also come back through onActivityResult, which routes the request code
 * through dispatchAction to the same steps. Long work goes through runWithProgress, which turns
 * the activity's progress state on and off and reloads the fragment's data when the work succeeds.
 */
package air.stellio.player.Helpers.actioncontroller

import air.stellio.player.Adapters.FolderAdapter
import air.stellio.player.Datas.NeoFile
import air.stellio.player.Datas.Searchable
import air.stellio.player.Datas.local.LocalDataItem
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Dialogs.FoldersChooserDialog
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.local.FoldersFragment
import air.stellio.player.Helpers.ActivityResultHandler
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.R
import air.stellio.player.Utils.Async
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.widget.PopupMenu

import androidx.lifecycle.Lifecycle

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.functions.Consumer

import java.io.File
import java.util.concurrent.Callable

@Suppress("MemberVisibilityCanPrivate")
class SingleActionFolderController(
        fragment: BaseFragment,
        originalState: LocalState
) : DialogActionController<LocalDataItem>(fragment, originalState, null), ActivityResultHandler {

    companion object {
        /**
         * These action ids double as activity request codes: isFolderActionId accepts these three
         * plus the info request code, and dispatchAction maps each one back to its action.
         */
        val deleteFileActionId = 375
        val editAlbumActionId = 376
        val hideStoreActionId = 374

        /**
         * These keys are passed to showSureDialog, and getSureCallback compares against them to
         * pick the delete or hide step.
         */
        private val deleteFolderNoAskKey = "deleteFolderNoAsk"
        private val hideStoreNoAskKey = "hideStoreNoAsk"

        fun isFolderActionId(id: Int) =
                id == deleteFileActionId
                        || id == editAlbumActionId || id == hideStoreActionId
                        || id == SingleActionLocalListController.getInfoRequestCode()

        /**
         * The folder is deleted on disk first, and the database is touched only if that succeeds,
         * so a failed delete leaves the track rows in place; the result is the disk outcome.
         */
        fun removeFolderTracks(f: File): Boolean {
            val deletable = isDeletable(NeoFile.newInstance(f))

            if (deletable) {
                // Matches the folder itself and any stored path below it, e.g.
                // "/music/a" matches "/music/a/sub/x.mp3" but not "/music/ab/x.mp3".
                val arg = FileUtils.getCanonicalPathOrAbsolute(f)
                // The second and third arguments are the same string: length(?) takes its length,
                // and the substr comparison then needs an equal prefix, e.g. for "/music/a/" the
                // first 9 characters of _data.
                val args = arrayOf(arg, "$arg/", "$arg/")

                // Both table deletes and the onTracksDeleted call run inside one transaction,
                // which is committed only because setTransactionSuccessful runs before
                // endTransaction.
                playlistDB.db.beginTransactionNonExclusive()

                playlistDB.db.delete(
                        "alltracks", "_data = ? OR substr(_data, 1, length(?)) = ? ", args)

                playlistDB.db.delete(
                        "tablefolders", MediaStore.Audio.Media.DATA + " = ? OR substr(" +
                        MediaStore.Audio.Media.DATA + ", 1, length(?)) = ? ", args)

                playlistDB.onTracksDeleted()
                playlistDB.db.setTransactionSuccessful()
                playlistDB.db.endTransaction()
            }

            return deletable
        }

        // Deletes the file or the whole directory tree; false as soon as an entry can't be written or deleted
        fun isDeletable(fileOrDirectory: NeoFile): Boolean {
            if (!fileOrDirectory.canWrite()) {
                return false
            }

            // A directory is emptied depth-first: every child and its subtree is removed before
            // the directory's own delete call at the end, and a null listing counts as not
            // deletable.
            if (fileOrDirectory.isDirectory()) {
                val nestedFiles = fileOrDirectory.listFiles() ?: return false
                for (f in nestedFiles) {
                    if (!isDeletable(f)) return false
                }
            }

            return fileOrDirectory.delete()
        }
    }

    private fun confirmDelete(position: Int) {
        showSureDialog(position, deleteFolderNoAskKey, ResourcesHelper.getString(R.string.delete))
    }

    /**
     * The cast is unchecked, so this throws ClassCastException if the controller was built with a
     * fragment that isn't a FoldersFragment.
     */
    val foldersFragment: FoldersFragment
        get() = fragment as FoldersFragment

    /**
     * Renames the folder held in fileToRename to pls; the !! throws if fileToRename is null, and
     * the rename goes through runWithProgress so the list reloads on success.
     */
    override fun createPlaylist(pls: String) {
        val file = File(fileToRename!!)
        runWithProgress(Callable { FoldersChooserDialog.renameFolder(file, pls) })
    }

    override fun checkNameExists(s: String): Observable<Boolean> {
        // Looks for an entry named s inside the folder the fragment currently shows; the check
        // runs only when the observable is subscribed.
        return Observable.fromCallable { File(foldersFragment.state.path, s).exists() }
    }

    @SuppressLint("CheckResult")
    private fun runWithProgress(callable: Callable<Boolean>) {
        // Progress is switched on before the work and off in the result callback, and
        // bindUntilEvent ends the stream on ON_DESTROY so the callback doesn't touch a destroyed
        // fragment.
        foldersFragment.updateMainActivity(true)

        Async.fromCallable(callable)
                .bindUntilEvent(foldersFragment, Lifecycle.Event.ON_DESTROY)
                .subscribe(Consumer { result ->
                    foldersFragment.apply {
                        updateMainActivity(false)
                        // A false result, such as removeFolderTracks meeting an entry it can't
                        // delete, shows a generic error instead of reloading.
                        if (result!!) {
                            loadData()
                        } else {
                            ToastManager.showShortMessage(ResourcesHelper.getString(R.string.error_unknown))
                        }
                    }
                })
    }

    private fun deleteFolder(file: File) {
        runWithProgress(Callable { removeFolderTracks(file) })
    }

    private fun shareFolder(position: Int) {
        val folder = foldersFragment.getFolderAt(position)

        // Opens the rename dialog with the file-name part of folder.name and the folder's path;
        // the first argument, 5, is passed as is.
        showRenameDialog(
                5,
                FileUtils.getFileName(folder.name),
                folder.path,
                null
        )
    }

    private fun hideStoreFolder(position: Int) {
        val path = foldersFragment.getFolderAt(position).path
        val file = NeoFile.newInstance(path)

        // Only a folder for which getNoMediaFile returns non-null is hidden. Its track rows are
        // removed with the same prefix match as removeFolderTracks, but no files are deleted and
        // no transaction is used.
        if (file.getNoMediaFile() != null) {
            playlistDB.db.delete("alltracks",
                    "_data = ? OR substr(_data, 1, length(?)) = ? ", arrayOf(path, "$path/", "$path/"))
            // The folders table is rebuilt from the tracks left, as a full scan does it.
            playlistDB.db.execSQL("DELETE FROM tablefolders")
            // The property is read only for its side effect, and its value is discarded before
            // loadData refreshes the list.
            playlistDB.allFolders
            foldersFragment.loadData()
        } else {
            ToastManager.showShortMessage(ResourcesHelper.getString(R.string.error) + ": Can not hide this dir")
        }
    }

    private fun confirmHide(position: Int) {
        showSureDialog(position, hideStoreNoAskKey, ResourcesHelper.getString(R.string.hide))
    }

    /**
     * Builds the search data from the adapter entry at position rather than from getFolderAt; the
     * cover observable emits once, with the cover stored for the folder's path.
     */
    override fun getItemData(position: Int): Searchable {
        val adapter = foldersFragment.adapter!! as FolderAdapter
        val folder = adapter.entries[position]
        val coverUrl = adapter.covers[folder.path] ?: ""
        return object : Searchable {
            override val coverUrlObservable: Observable<String> = Observable.just(coverUrl)
            override val placeholderAttr: Int
                get() = R.attr.list_audio_default

            override val query: String? = folder.name
        }
    }

    override fun inflateQueueMenu(popupMenu: PopupMenu, position: Int) {
        super.inflateQueueMenu(popupMenu, position)
        popupMenu.inflate(R.menu.action_local_folder)
    }

    override fun getSureCallback(key: String): ((Int) -> Unit)? {
        // A callback is always returned, even for unknown keys, which then do nothing; its Int
        // argument is the list position.
        return {
            when {
                key == deleteFolderNoAskKey -> {
                    // The folder is looked up when the callback runs, not when it is created.
                    val folder = foldersFragment.getFolderAt(it)

                    deleteFolder(File(folder.path))
                }
                key == hideStoreNoAskKey -> hideStoreFolder(it)
                else -> {
                }
            }
        }
    }

    /**
     * Every branch uses menuId as a list position; ids this method doesn't own return false so the
     * caller can fall through.
     */
    fun dispatchAction(menuId: Int, actionId: Int): Boolean {
        when (actionId) {
            hideStoreActionId -> {
                confirmHide(menuId)
                return true
            }
            editAlbumActionId -> {
                shareFolder(menuId)
                return true
            }
            deleteFileActionId -> {
                confirmDelete(menuId)
                return true
            }
            SingleActionLocalListController.getInfoRequestCode() -> {
                showTagsDialog(menuId)
                return true
            }
        }
        return false
    }

    override fun getAudiosAt(position: Int): LocalAudios {
        val path = (foldersFragment.adapter!! as FolderAdapter).entries[position].path
        // The path is set on the clone, not on the controller's own state, and the tracks are
        // queried for that folder.
        val newState = state.clone().apply { this.path = path }

        return LocalAudios(newState, FoldersFragment.queryTracksByFolder(File(path)))
    }

    override fun handleMenuItem(itemId: Int, position: Int): Boolean {
        // Items the parent handles take priority, so only the three folder items below reach
        // checkFolderAccess.
        if (super.handleMenuItem(itemId, position)) {
            return true
        }

        val path = foldersFragment.getFolderAt(position).path
        when (itemId) {
            R.id.itemDeleteFile -> {
                // Each action passes its own id to checkFolderAccess. When the check returns false
                // nothing runs here, and an activity result that carries that id as its request
                // code is routed by dispatchAction to the same step.
                if (MultipleActionLocalController.checkFolderAccess(path,
                                deleteFileActionId, fragment, position)) {
                    confirmDelete(position)
                }
            }

            R.id.itemEditAlbum -> {
                if (MultipleActionLocalController.checkFolderAccess(path,
                                editAlbumActionId, fragment, position)) {
                    shareFolder(position)
                }
            }

            R.id.itemRemoveFromStore -> {
                // Unlike the other two branches, this one passes foldersFragment, which is the
                // same object cast to FoldersFragment.
                if (MultipleActionLocalController.checkFolderAccess(path,
                                hideStoreActionId, foldersFragment, position)) {
                    confirmHide(position)
                }
            }

            else -> return false
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results that aren't OK, or whose request code isn't a folder action id, are ignored; a
        // handled code returns true even when no callback data is parsed.
        if (resultCode != Activity.RESULT_OK || !isFolderActionId(requestCode)) {
            return false
        }

        val callbackData = FoldersChooserDialog.parseCallback(data, fragment)

        if (callbackData != null) {
            val menuId = callbackData.callbackInt
            // callbackInt carries the list position, and the !! throws if it is null.
            dispatchAction(menuId!!, requestCode)
        }

        return true
    }
}
