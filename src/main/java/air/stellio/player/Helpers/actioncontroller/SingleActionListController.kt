/*
 * Provides a base context-menu controller for a list of audios, offering tags, cover, lyrics,
 * share and play-next or play-later actions on the item at a position. The list and its state
 * drive everything: getItemData and onMenuItemSelected read items by position, and canUseActions
 * reads the state to decide whether the parent's queue menu is shown. Tag edits from TagsDialog
 * come back through resultCallback, which inserts the first returned audio into the list at the
 * first reported position.
 */
package air.stellio.player.Helpers.actioncontroller

import air.stellio.player.Datas.Searchable
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Dialogs.CoversDialog
import air.stellio.player.Dialogs.LyricsDialog
import air.stellio.player.Dialogs.ShareDialog
import air.stellio.player.Dialogs.TagsDialog
import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper

import android.view.Menu
import android.widget.PopupMenu

abstract class SingleActionListController<out AUDIOS : AbsAudios<*>>(
        fragment: BaseFragment,
        val list: AUDIOS,
        protected val tagsEnabled: Boolean
) : AbsContextMenuController(fragment) {
    init {
        // Reattaches the insert callback to any TagsDialog already held by the fragment manager
        // under the tag that showInfo uses, so its results still reach this list.
        val dialog = fragment.fragmentManager?.findFragmentByTag("TagsDialog") as TagsDialog?

        dialog?.resultCallback = { positionList, audios -> (list as AbsAudios<AbsAudio>).insertItem(positionList[0], audios[0], true) }
    }

    override fun getItemData(position: Int): Searchable? = list.getOrNull(position) as Searchable?

    override fun getStateType() = list.state.pluginId

    protected fun canUseActions(): Boolean {
        val state = list.state
        // Example: with tagsEnabled true, no search and queueModified 1, this returns false, so
        // only the basic menu is inflated.
        return tagsEnabled && (state.previousFragmentInSearch != null || state.queueModified == 0)
    }

    protected fun removeAudioAt(position: Int, localAudio: AbsAudio): Boolean {
        // This is an identity check: the item is removed only if the same object still sits at
        // position, so a shifted list stays untouched and the method returns false.
        val matched = list[position] === localAudio

        if (matched) {
            list.removeAt(position)
        }

        return matched
    }

    protected fun showInfo(position: Int) {
        fragmentManager?.let {
            // Returns quietly when there is no fragment manager or the position is out of range.
            val absAudio = list.getOrNull(position) ?: return

            val listItemId = list.state.itemId

            val state = list.state
            val isTopSorted = (state as? LocalState)?.isAlbumsTopSorted ?: false
            TagsDialog.newInstance(
                    absAudio, position, tagsEnabled,
                    listItemId, true, isTopSorted
            ).apply {
                resultCallback = { positionList, audios -> (list as AbsAudios<AbsAudio>).insertItem(positionList[0], audios[0], true) }
            }.show(it, "TagsDialog")
        }
    }

    // List fragments shift the position by their header count
    private fun toListPosition(position: Int): Int {
        return if (fragment is AbsListFragment<*, *, *>) {
            // Example: with 2 header views, position 3 becomes 5; of the actions here, only the
            // lyrics dialog gets the shifted value.
            position + (fragment as AbsListFragment<*, *, *>).getHeaderViewsCount()
        } else {
            position
        }
    }

    fun shareAudio(absAudio: AbsAudio) {
        fragmentManager?.let {
            ShareDialog.newInstance(absAudio).show(it, "ShareDialog")
        }
    }

    override fun inflateQueueMenu(popupMenu: PopupMenu, position: Int) {
        if (canUseActions()) {
            super.inflateQueueMenu(popupMenu, position)
        }

        popupMenu.inflate(R.menu.action_basic)
    }

    override fun populateMenu(menu: Menu, position: Int) {
        super.populateMenu(menu, position)

        // The lyrics item goes into group 0 with order 2, and the !! throws if the fragment has no
        // context.
        menu.add(0, R.id.itemGetLyrics, 2, R.string.lyrics)
                .setIcon(ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_ic_lyrics, fragment.context!!))
    }

    override fun onMenuItemSelected(itemId: Int, position: Int): Boolean {
        // An out-of-range position hands every item to the parent.
        val absAudio = list.getOrNull(position) ?: return super.onMenuItemSelected(itemId, position)

        when (itemId) {
            R.id.itemCover -> fragmentManager?.let {
                val isTopSorted = (list.state as? LocalState)?.isAlbumsTopSorted ?: false
                CoversDialog.newInstanceForAudio(absAudio, true, isTopSorted).show(it, "CoversDialog")
            }
            R.id.itemGetLyrics -> {
                fragmentManager?.let {
                    LyricsDialog.newInstance(absAudio, toListPosition(position),
                            tagsEnabled, list.state.itemId).show(it, "LyricsDialog")
                }
            }
            R.id.itemShare -> shareAudio(absAudio)
            R.id.itemPlayNext -> fragment.mainActivity?.playNext(listOf(absAudio))
            R.id.itemPlayLater -> fragment.mainActivity?.playLater(listOf(absAudio))
            else -> return super.onMenuItemSelected(itemId, position)
        }

        return true
    }

    companion object {
        /**
         * Returns a mutable ArrayList sized for exactly one element.
         */
        fun <T> listOf(o: T): ArrayList<T> {
            return ArrayList<T>(1).apply { add(o) }
        }
    }
}
