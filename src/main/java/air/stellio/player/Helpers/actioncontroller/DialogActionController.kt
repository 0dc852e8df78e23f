/*
 * Adds confirmation and rename dialogs to a single-item local controller. showSureDialog runs the
 * confirmed action at once when the preference named by sureKey is true; otherwise it shows a
 * SureDialog. showRenameDialog records the name being renamed and shows a NewPlaylistDialog with
 * this controller as its callbacks. saveState and restoreState keep that name, and restoreState
 * reattaches callbacks to any dialogs found under the same tags.
 */
package air.stellio.player.Helpers.actioncontroller

import air.stellio.player.App
import air.stellio.player.Datas.local.LocalDataItem
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Dialogs.NewPlaylistDialog
import air.stellio.player.Dialogs.SureDialog
import air.stellio.player.Fragments.BaseFragment

import android.os.Bundle

abstract class DialogActionController<DATA : LocalDataItem> (
    fragment: BaseFragment,
    originalState: LocalState,
    list: List<DATA>?
) : SingleActionLocalController<DATA>(
    fragment,
    originalState,
    list
), NewPlaylistDialog.PlaylistCallbacks, AbsContextMenuController.InstanceStateHandler {


    /**
     * Set only when the rename dialog is shown; subclasses read it through fileToRename.
     */
    private var toRename: String? = null

    override fun saveState(bundle: Bundle) {
        // Nothing is written while no rename is pending, so restoreState reads null back.
        toRename?.let { bundle.putString(TO_RENAME_KEY, it) }
    }

    override fun restoreState(bundle: Bundle) {
        toRename = bundle.getString(TO_RENAME_KEY)

        val fragmentManager = fragmentManager
        // These tags must match the ones passed to showDialog below, or restored dialogs keep no
        // callback.
        fragmentManager?.findFragmentByTag(
            "SureDialog"
        )?.let {
            (it as SureDialog).key?.let { key -> it.setCallback(getSureCallback(key)) }
        }

        fragmentManager?.findFragmentByTag("editDialog")?.let {
            (it as NewPlaylistDialog).setCallbacks(this)
        }
    }

    /**
     * Returns the action for a confirmation key, called with the item id; null makes confirming do
     * nothing.
     */
    protected abstract fun getSureCallback(key: String): ((Int) -> Unit)?

    protected val fileToRename
        get() = toRename

    protected fun showSureDialog(
        id: Int,
        sureKey: String,
        title: String
    ) {
        val sureCallback = getSureCallback(sureKey)

        // A stored true for sureKey skips the dialog and runs the action immediately.
        if (App.pref.getBoolean(sureKey, false)) {
            sureCallback?.let { it(id) }
        } else {
            fragmentManager?.let {
                SureDialog
                    .newInstance(sureKey, title, id)
                    .apply { setCallback(getSureCallback(sureKey)) }
                    .showDialog(it, "SureDialog")
            }
        }
    }

    protected fun showRenameDialog(
        id: Int,
        playlistName: String?,
        toRename: String,
        genre_tracks_count: Int?
    ) {
        fragmentManager?.let {
            // Recorded only when a dialog can be shown; without a fragment manager the previous
            // value stays.
            this.toRename = toRename

            // A null genre track count is passed as 0.
            NewPlaylistDialog
                .newInstance(id, playlistName, genre_tracks_count ?: 0)
                .apply { setCallbacks(this@DialogActionController) }
                .showDialog(it, "editDialog")
        }
    }

    companion object {
        private const val TO_RENAME_KEY = "fileToRename"
    }
}
