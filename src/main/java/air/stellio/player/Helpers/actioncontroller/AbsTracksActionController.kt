/*
 * Drives the multi-select action mode for a track list, with actionMode as the shared state.
 * startActionMode opens the mode titled with one selected track. onItemSelected toggles a position
 * and rewrites the count, or ends the mode when nothing is left selected. A menu click passes the
 * adapter's selection flags to handleMenuAction and closes the mode when that returns true. Every
 * way the mode ends clears the selection and the activity's context bar.
 */
package air.stellio.player.Helpers.actioncontroller

import air.stellio.player.Adapters.SelectableAudiosAdapter
import air.stellio.player.App
import air.stellio.player.Fragments.AbsTracksFragment
import air.stellio.player.R

import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.appcompat.view.ActionMode

abstract class AbsTracksActionController(
    protected val fragment: AbsTracksFragment<*, *>
) : ActionMode.Callback {

    protected val adapter
            get() = fragment.adapter as SelectableAudiosAdapter?

    private var actionMode: ActionMode? = null

    protected abstract val menuRes: Int

    fun startActionMode() {
        actionMode = fragment.absMainActivity!!.startSupportActionMode(this)
        // The count starts at 1; onItemSelected later rewrites it with the adapter's selected
        // count.
        actionMode!!.title = App.instance.getString(R.string.tracks) + ": 1"
    }

    /**
     * @return - успшено ли завершен action mode
     */
    fun finishActionMode(): Boolean {
        // Returns false when no mode is active. finish also triggers onDestroyActionMode, which
        // clears actionMode too.
        return actionMode?.let {
            it.finish()
            actionMode = null
            true
        } ?: false
    }

    val isActionModeActive get() = actionMode != null

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(menuRes, menu)
        addQueueMenuItems(menu)
        fragment.mainActivity!!.onActionModeStarted(mode)

        return true
    }

    /**
     * Runs however the mode ends, including finish from onItemSelected or onActionItemClicked, so
     * isActionModeActive turns false and the selection is cleared.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        adapter?.clearSelection()

        actionMode = null

        fragment.absMainActivity!!.actionBarContextView = null
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = true

    override fun onActionItemClicked(
        mode: ActionMode,
        item: MenuItem
    ): Boolean {
        // One flag per position; null means there is nothing to act on, so the click is not
        // handled.
        val selectedIds = adapter!!.selectedItems ?: return false

        // The action runs only when the flag array is as long as the audio list, e.g. 20 tracks
        // need 20 flags; otherwise the mode stays open.
        if (adapter!!.audioList.size() == selectedIds.size && handleMenuAction(
                item.itemId,
                selectedIds
            )
        ) {
            mode.finish()
            return true
        }

        return false
    }

    /**
     * Returns true for every id, including ids it does not handle, so any action closes the mode;
     * subclasses override to add their own ids.
     */
    open fun handleMenuAction(menuId: Int, selectedIds: BooleanArray): Boolean {
        when (menuId) {
            R.id.itemPlayNext ->
                fragment.mainActivity!!.playNext(adapter!!.audioList.getSelectedItems(selectedIds))
            R.id.itemPlayLater ->
                fragment.mainActivity!!.playLater(adapter!!.audioList.getSelectedItems(selectedIds))
        }

        return true
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onItemSelected(view: View, position: Int) {
        adapter!!.toggleSelection(position, view)

        // While some tracks are still selected, the title shows the tracks label and the count,
        // e.g. ": 3"; deselecting the last one finishes the mode.
        adapter!!.selectedCount.takeIf { it > 0 }?.let {
            actionMode!!.title = App.instance.getString(R.string.tracks) + ": " + it.toString()
        } ?: actionMode!!.finish()
    }

    open fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
    }

    open fun onOptionsItemSelected(item: MenuItem) = false

    protected open fun addQueueMenuItems(menu: Menu) {
        // Play next and play later are offered only when the state allows queueing and its queue
        // is unmodified.
        if (adapter!!.audioList.state.let { it.canAddToQueue() && it.isQueueUnmodified }) {
            menu.add(0, R.id.itemPlayNext, 10, R.string.action_play_next)
            menu.add(0, R.id.itemPlayLater, 10, R.string.action_play_later)
        }
    }
}
