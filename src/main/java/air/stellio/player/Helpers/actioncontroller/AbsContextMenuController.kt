/*
 * Builds and shows a context menu dialog for one list item. showContextMenu makes a PopupMenu and
 * lets subclasses inflate the queue menu. It then adds the MenuEntry items registered with
 * addMenuEntry, and hands that Menu, the item data from getItemData and an optional footer action
 * to ContextMenuDialog. Clicks come back through onMenuItemSelected, which matches the item id
 * against the same entries, so entries must be registered before the menu is built. The queue menu
 * appears only when getStateType equals the queue state.
 */
package air.stellio.player.Helpers.actioncontroller

import air.stellio.player.Datas.Searchable
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Dialogs.BaseDialog
import air.stellio.player.Dialogs.ContextMenuDialog
import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.PopupMenu

abstract class AbsContextMenuController(
    protected val fragment: BaseFragment
) {

    /**
     * Created by the first addMenuEntry call. While null, populateMenu adds nothing and
     * onMenuItemSelected returns false.
     */
    private var menuEntries: MutableList<MenuEntry>? = null

    fun showContextMenu(
        position: Int,
        anyView: View,
        onDismissListener: BaseDialog.Callback? = null
    ) {
        // With no activity, fragmentManager is null and nothing happens, so the dismiss listener
        // is not attached either.
        fragmentManager?.run {
            ContextMenuDialog.newInstance(
                this,
                PopupMenu.OnMenuItemClickListener { item ->
                    if (fragment is AbsListFragment<*, *, *>)
                        // For list fragments, the clicked view goes to the shared handler before
                        // the entry listeners run.
                        AbsListFragment.handleContextMenuClick(anyView)

                    onMenuItemSelected(item.itemId, position)
                },
                createPopupMenu(position, anyView),
                getItemData(position),
                getFooterAction(position)
            )
        }?.let { dialog ->
            onDismissListener?.let { dialog.setDismissListener(it) }
        }
    }

    abstract fun getItemData(position: Int): Searchable?

    open fun getFooterAction(position: Int): (() -> Unit)? = null

    protected val fragmentManager
        get() = fragment.activity?.supportFragmentManager

    private fun createPopupMenu(
        position: Int,
        view: View
    ): Menu =
        PopupMenu(fragment.activity, view).apply {
            // The queue items are inflated into the popup's own menu, and populateMenu then adds
            // the entries to that same Menu, which is what the dialog receives.
            inflateQueueMenu(popupMenu = this, position = position)
        }.menu.apply {
            populateMenu(menu = this, position = position)
        }

    protected open fun inflateQueueMenu(popupMenu: PopupMenu, position: Int) {
        if (getStateType() == AbsState.queueState()) {
            popupMenu.inflate(R.menu.action_queue)
        }
    }

    /**
     * Listeners of entries whose id matches the clicked item run in the order they were added until
     * one returns true, and the rest are skipped.
     * With no entries the result is false.
     */
    open fun onMenuItemSelected(itemId: Int, position: Int): Boolean =
        menuEntries?.any { it.id == itemId && it.onClickListener(it) } ?: false

    fun addMenuEntry(menuEntry: MenuEntry) {
        if (menuEntries == null) {
            menuEntries = mutableListOf()
        }
        menuEntries!!.add(menuEntry)
    }

    protected open fun populateMenu(menu: Menu, position: Int) {
        menuEntries?.forEach {
            // Every entry shares group 0 and order 10, so they keep the order in which they were
            // added. The icon comes from a theme attribute, which requires context to be non-null.
            menu.add(0, it.id, 10, it.textId).apply {
                icon = ResourcesHelper.getDrawableFromAttr(it.iconId, fragment.context!!)
            }
        }
    }

    /**
     * Compared with AbsState.queueState() to decide whether action_queue is inflated.
     */
    abstract fun getStateType(): String

    /**
     * onClickListener receives its own entry and returns true to stop later entries with the same
     * id from running.
     */
    class MenuEntry(
        val id: Int,
        val textId: Int,
        val iconId: Int,
        val onClickListener: (MenuEntry) -> Boolean
    )

    /**
     * Implemented by controllers whose fields and dialog callbacks must be restored from a Bundle,
     * as DialogActionController does.
     */
    interface InstanceStateHandler {

        fun saveState(bundle: Bundle)

        fun restoreState(bundle: Bundle)
    }
}
