/*
 * Backs a list view with a replaceable list of items and a cover cache keyed by Long ids. List
 * positions lose the AbsListAdapter header offset before they index the list. updateItems swaps
 * the list through setItems, so a subclass that overrides setItems or getItems also drives the row
 * count.
 */
package air.stellio.player.Adapters

import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController

import android.content.Context
import android.widget.AbsListView

abstract class AbsItemsAdapter<ITEM, VIEW_HOLDER : AbsListAdapter.ItemViewHolder>(
    context: Context,
    list: List<ITEM>,
    controller: AbsContextMenuController?,
    listView: AbsListView?,
    mapCovers: MutableMap<Long, List<String>> = LinkedHashMap()
) : AbsListAdapter<VIEW_HOLDER>(context, controller, listView) {
    @JvmField protected var items: List<ITEM>
    /**
     * Keeps the map passed in, so adapters built on one map share and see each other's cached
     * covers.
     */
    @JvmField protected val covers: MutableMap<Long, List<String>> = mapCovers
    init {
        this.items = list
    }

    override fun getDataCount(): Int = getItems().size
    // The list view asks by list position, so the header rows come off first.
    override fun getItem(position: Int): Any? = if (isHeaderPosition(position)) null else getItemAt(toDataPosition(position))
    override fun getItemId(position: Int): Long = 0

    // Key under which the covers of this position are cached, if any
    protected open fun getCoverKey(position: Int): Long? {
        return null
    }

    /**
     * Does nothing unless a subclass overrides getCoverKey, because the default key is null.
     */
    fun removeCover(position: Int) {
        val key = getCoverKey(position)
        if (key != null) {
            covers.remove(key)
        }
    }

    open fun updateItems(list: List<ITEM>) {
        setItems(list)
        notifyDataSetChanged()
    }

    open fun setItems(list: List<ITEM>) {
        this.items = list
    }

    open fun getItems(): List<ITEM> = items
    fun getCovers(): Map<Long, List<String>> = covers
    open fun getItemAt(position: Int): ITEM {
        return getItems()[position]
    }

}
