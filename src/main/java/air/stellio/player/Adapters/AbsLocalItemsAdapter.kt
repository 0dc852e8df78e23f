/*
 * Adds row binding for local items: each row's dots button is tagged with its position, the
 * selected row is marked, and the row background comes from the theme unless the theme asks for
 * manual backgrounds. updateItems keeps the single action controller's list in step with the
 * adapter's list.
 */
package air.stellio.player.Adapters

import air.stellio.player.Datas.local.LocalDataItem
import air.stellio.player.Helpers.actioncontroller.SingleActionLocalController
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.AbsListView

abstract class AbsLocalItemsAdapter<ITEM : LocalDataItem, VIEW_HOLDER : AbsListAdapter.ItemViewHolder>(
    context: Context, list: List<ITEM>,
    private val controller: SingleActionLocalController<ITEM>?,
    listView: AbsListView?,
    mapCovers: MutableMap<Long, List<String>> = LinkedHashMap()
) : AbsItemsAdapter<ITEM, VIEW_HOLDER>(
    context,
    list,
    controller,
    listView,
    mapCovers
) {
    private val manualBackground: Boolean
    protected open fun isManualBackground(): Boolean = manualBackground

    init {
        ResourcesHelper.getDrawableFromAttr(R.attr.list_item_background, context)
        // Read once from the theme; when true, bindItemView leaves row backgrounds alone.
        manualBackground = ResourcesHelper.getBooleanFromAttr(R.attr.list_local_manual_background, context)
    }

    override fun selectItemView(position: Int, view: View) {
        // Unlike the base version, this sets no selector background on the parent view.
        if (getActionController() == null) return
        setSelectedPosition(position)
        activateItemRow(view)
        performItemAction(position, view)
    }

    override fun updateItems(list: List<ITEM>) {
        super.updateItems(list)
        // Passes the same list to the controller so its actions index the list the rows show.
        controller?.setItems(list)
    }

    protected open fun bindItemView(convertView: View, position: Int, imageDots: View) {
        imageDots.tag = position
        imageDots.setOnClickListener(this)
        convertView.isActivated = getSelectedPosition() == position
        if (!isManualBackground()) {
            // The selected row gets the selector, other rows get the theme background, or none
            // when itemBackground is null.
            if (getSelectedPosition() == position) {
                convertView.setBackgroundResource(selectorResId)
            } else if (itemBackground == null) {
                convertView.setBackgroundResource(0)
            } else {
                convertView.background = ResourcesHelper.getDrawableFromAttr(R.attr.list_item_background, context
                )
            }
        }
    }

    protected abstract val itemBackground: Drawable?

}
