/*
 * Runs the multi-select action mode for local track lists. It turns a menu choice plus a
 * BooleanArray of selected positions into a cover, file-delete, playlist-remove, play, tag or
 * add-to-playlist action. When a selected file sits on a restricted path, checkFolderAccess saves
 * a callback Bundle in the fragment arguments and opens the folder chooser. onActivityResult then
 * recovers it through FoldersChooserDialog.parseCallback, and handleChooserResult resumes the
 * action by request code. Tag edits come back through a TagsDialog callback that reinserts edited
 * items into the LocalAudios list.
 */
package air.stellio.player.Helpers.actioncontroller

import air.stellio.player.Datas.NeoFile
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Dialogs.CoversDialog
import air.stellio.player.Dialogs.FoldersChooserDialog
import air.stellio.player.Dialogs.SureDialog
import air.stellio.player.Dialogs.TagsDialog
import air.stellio.player.Fragments.AbsTracksFragment
import air.stellio.player.Fragments.local.AbsTracksLocalFragment
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.R
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.io
import air.stellio.player.menu.LocalSection
import air.stellio.player.menu.toArrayList
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Completable

class MultipleActionLocalController(fragment: AbsTracksFragment<*, *>) : AbsTracksActionController(fragment) {

	override val menuRes: Int
		get() = R.menu.action_mode_option

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only OK results for the two chooser request codes are handled here; every other result
		// goes only to super.
		if (resultCode == Activity.RESULT_OK && isChooserRequest(requestCode)) {
			val result = FoldersChooserDialog.parseCallback(data, fragment)
			result?.let {
				handleChooserResult(it.callbackBundle, requestCode, data)
			}
		}
	}

	private fun handleChooserResult(bundle: Bundle?, requestCode: Int, data: Intent?) {
		when (requestCode) {
			// After the 800 ms delay the action mode or fragment may be gone, so both are checked
			// again before anything is retried.
			RC_SDCARD_ACCESS_DELETE_FILE -> fragment.view!!.postDelayed({
				if (!isActionModeActive || fragment.isStale) return@postDelayed

				val items = adapter!!.selectedItems!!

				val size = items.size
				// The deletion is re-run with the current selection only when the selected count
				// equals adapter.count.
				if (size == adapter!!.count) {
					handleMenuAction(R.id.itemDeleteFile, items)
					finishActionMode()
				}
			}, 800)
			// Resumes tag editing with the selection saved under "callback_boolean_array" by the
			// itemInfo branch; a missing bundle gives null, and showTagsDialog then does nothing.
			RC_SDCARD_ACCESS_TAGS -> showTagsDialog(bundle?.getBooleanArray("callback_boolean_array"))
		}
	}

	override fun addQueueMenuItems(menu: Menu) {
		super.addQueueMenuItems(menu)
		// Delete-track stays in the menu only inside a playlist's inner list whose queue has not
		// been modified (queueModified == 0).
		if (adapter!!.audioList.state.itemId != LocalSection.playlistInner
				|| adapter!!.audioList.state.queueModified != 0) {
			menu.removeItem(R.id.itemDeleteTrack)
		}
	}

	override fun handleMenuAction(menuId: Int, selectedPositions: BooleanArray): Boolean {
		when (menuId) {

			R.id.itemCover -> {
				val selectedElements = adapter!!.audioList.getSelectedItems(selectedPositions)
				// The dialog gets the selected items plus their indices; for example, [false,
				// true, true] yields indices [1, 2].
				val dialogFragment = CoversDialog.newInstance(selectedElements.toArrayList(),
						selectedPositions.indices
								.filter { selectedPositions[it] }
								.toArrayList())
				dialogFragment.show(fragment.activity!!.supportFragmentManager, CoversDialog::class.java.simpleName)
			}

			R.id.itemDeleteFile -> {
				// While MediaScanner reports scanning, deletion is refused and the action is still
				// reported as handled.
				if (MediaScanner.isScanning) {
					ToastManager.showShort(R.string.please_wait)
					return true
				}

				SureDialog.showUnlessConfirmed({
					val selectedItems = adapter!!.audioList.getSelectedItems(selectedPositions)
					for (absAudio in selectedItems) {
						val localAudio = absAudio as LocalAudio
						// The first restricted file launches the chooser and aborts the whole
						// batch before anything is removed; the retry arrives through
						// handleChooserResult.
						if (!checkAudioFolderAccess(localAudio, RC_SDCARD_ACCESS_DELETE_FILE, fragment, menuId))
							return@showUnlessConfirmed

					}
					// selectedItems was captured before this removal, so the background job still
					// knows which files to delete after the list changes.
					adapter!!.audioList.removeSelected(selectedPositions)
					fragment.updateMainActivity(true)
					val contentResolver = fragment.activity!!.contentResolver

					Completable.fromAction {
						// The scanning flag makes other actions show "please wait" during the
						// deletion; the finally block clears it and ends the transaction even when
						// a delete throws.
						MediaScanner.setScanning(true)
						playlistDB.db.beginTransactionNonExclusive()
						try {
						for (absAudio in selectedItems) {
							val localAudio = absAudio as LocalAudio
							val path = localAudio.getUrl()
							NeoFile.newInstance(path).delete()
							// The track is removed from each playlist by its albumId.
							for (i in playlistDB.playlistItems) {
								playlistDB.deleteTrack(localAudio, i.albumId)
							}
							// Each track is also removed under album id 0, in addition to every
							// playlist in playlistDB.
							playlistDB.deleteTrack(localAudio, 0)
							playlistDB.db.delete("alltracks", "_data = ?", arrayOf(path))
							contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									"_data = ?", arrayOf(path))
						}
						playlistDB.db.delete("tablefolders", null, null)
						playlistDB.allFolders
						playlistDB.db.setTransactionSuccessful()
						} finally {
						playlistDB.db.endTransaction()
						MediaScanner.setScanning(false)
						}
					}
							.io()
							.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
							.subscribe({
								// On success the main activity is refreshed again; errors are only
								// printed, and the subscription is dropped when the fragment is
								// destroyed.
								fragment.updateMainActivity(false)
							}, { it.printStackTrace() })
				}, fragment, "delete_files_multiple_no_ask", ResourcesHelper.getString(R.string.delete))
			}

			R.id.itemDeleteTrack ->

				if (MediaScanner.isScanning) {
					ToastManager.showShort(R.string.please_wait)
					return true
				} else if (adapter!!.audioList.state.itemId == LocalSection.playlistInner) {
					// In a playlist's inner state, the state path holds the playlist id, parsed
					// with toLong; all removals share one transaction.
					playlistDB.db.beginTransactionNonExclusive()
					val selectedElements = adapter!!.audioList.getSelectedItems(selectedPositions)
					adapter!!.audioList.removeSelected(selectedPositions)
					for (absAudio in selectedElements) {
						val localAudio = absAudio as LocalAudio
						playlistDB.deleteTrack(localAudio, (adapter!!.audioList.state as LocalState).path!!.toLong())
					}
					playlistDB.db.setTransactionSuccessful()
					playlistDB.db.endTransaction()
				} else {
					// Outside a playlist, only the in-memory list changes; no database rows are
					// touched.
					adapter!!.audioList.removeSelected(selectedPositions)
				}

			R.id.itemPlayAll ->

				if (MediaScanner.isScanning) {
					ToastManager.showShort(R.string.please_wait)
					return true
				} else {
					// Plays only the selected subset, starting at index 0.
					fragment.mainActivity!!.playAudios(
							adapter!!.audioList.selectSubset(selectedPositions), 0, false, true, true)
				}

			R.id.itemInfo -> {

				// Only the first path that has a storage root is checked for access. If access
				// must be granted, handled becomes true and the dialog waits for the chooser
				// result.
				val firstStoragePath = findFirstStoragePath(
						adapter!!.audioList.getSelectedItems(selectedPositions)
								.map { it.fileName })

				var handled = false
				if (firstStoragePath != null) {
					handled = !checkFolderAccess(firstStoragePath,
							RC_SDCARD_ACCESS_TAGS,
							fragment,
							Bundle().apply { putBooleanArray("callback_boolean_array", selectedPositions) })
				}

				if (!handled) showTagsDialog(selectedPositions)
			}

			R.id.itemToPlaylist -> {
				// The selected items are cast to ArrayList<LocalAudio> for addToPlaylist.
				val selectedElements = adapter!!.audioList.getSelectedItems(selectedPositions).toArrayList() as ArrayList<LocalAudio>
				AbsTracksLocalFragment.addToPlaylist(selectedElements, adapter!!.audioList.state, fragment.fragmentManager!!)
			}

			else -> return super.handleMenuAction(menuId, selectedPositions)
		}
		return true
	}

	private fun showTagsDialog(selectedPositions: BooleanArray?) {
		if (selectedPositions != null) {
			val tagsDialog = TagsDialog.newInstance(
					adapter!!.audioList.getSelectedItems(selectedPositions).toArrayList(),
					selectedPositions.indices
							.filter { selectedPositions[it] }
							.toArrayList(),
					true,
					adapter!!.audioHolder.audios.state.itemId)
			// positions and elements are parallel lists; each edited element is reinserted at its
			// original index.
			tagsDialog.resultCallback = { positions, elements ->
				for (i in positions.indices) {
					(adapter!!.audioList as LocalAudios).insertItem(
							positions[i],
							elements[i] as LocalAudio,
							true)
				}
			}
			// The tag matches TAGS_DIALOG_MULTIPLY_TAG so that init can find this dialog again.
			tagsDialog.show(fragment.activity!!.supportFragmentManager, "TagsDialogMultiply")
		}
	}

	init {
		// If a tags dialog with this tag already exists in the fragment manager, its result
		// callback is attached again so edits still reach this controller's list.
		fragment.fragmentManager?.findFragmentByTag(TAGS_DIALOG_MULTIPLY_TAG)?.let { dialog ->
			(dialog as TagsDialog).resultCallback = { positions, elements ->
				for (i in positions.indices) {
					(adapter!!.audioList as LocalAudios).insertItem(
							positions[i],
							elements[i] as LocalAudio,
							true)
				}
			}
		}
	}

	companion object {
		private const val TAGS_DIALOG_MULTIPLY_TAG = "TagsDialogMultiply"
		/**
		 * These distinct codes let handleChooserResult tell whether to resume deletion or tag
		 * editing.
		 */
		private const val RC_SDCARD_ACCESS_DELETE_FILE = 3731
		private const val RC_SDCARD_ACCESS_TAGS = 3732

		// Returns true when the path can be used directly; otherwise stores the callback
		// in the fragment arguments and asks the user to choose the storage folder.
		fun checkFolderAccess(
				path: String,
				requestCode: Int,
				fragment: Fragment,
				bundle: Bundle?
		): Boolean {
			if (!NeoFile.isRestrictedPath(path)) return true

			if (fragment.arguments == null)
				// The "callback" key is overwritten on each call, so only the latest pending
				// request is kept.
				fragment.arguments = Bundle().also { it.putBundle("callback", bundle) }
			else
				fragment.arguments!!.apply {
					putBundle("callback", bundle)
				}

			FoldersChooserDialog.startActivityWriteSdcard(fragment, requestCode)

			return false
		}

		fun checkFolderAccess(
				path: String,
				requestCode: Int,
				fragment: Fragment,
				callback: Int
		): Boolean {
			return checkFolderAccess(
					path,
					requestCode,
					fragment,
					Bundle().also {
						// The int callback, such as a menu id, is wrapped under "callback_int".
						it.putInt("callback_int", callback)
					})
		}

		fun checkAudioFolderAccess(
				localAudio: LocalAudio,
				requestCode: Int,
				fragment: Fragment,
				callback: Int
		): Boolean {
			return checkFolderAccess(localAudio.getUrl(), requestCode, fragment, callback)
		}

		fun findFirstStoragePath(audioPathList: List<String?>): String? {
			// Returns the first non-null path that NeoFile.findStorageRoot resolves; an empty
			// list, or one with no match, gives null.
			audioPathList.forEach {
				if (it != null && NeoFile.findStorageRoot(it) != null)
					return it
			}
			return null
		}

		private fun isChooserRequest(requestCode: Int): Boolean {
			return requestCode == RC_SDCARD_ACCESS_DELETE_FILE
					|| requestCode == RC_SDCARD_ACCESS_TAGS
		}
	}
}
