/*
 * Lists tracks through the selectable track adapter, differing only in the row layout it inflates
 * from the theme's queue item attribute. It passes null as the last base-class argument.
 */
package air.stellio.player.Adapters

import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Helpers.actioncontroller.SingleActionListController
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper

import android.content.Context
import android.view.ViewGroup

class QueueAdapter(
        list: AbsAudios<*>,
        context: Context,
        controller: SingleActionListController<*>
) : SelectableAudiosListAdapter(list, context, controller, null) {
    /**
     * Each new row is inflated from the layout the current theme resolves for queue items, and its
     * icon is set up before the holder is returned.
     */
    override fun createViewHolder(position: Int, parent: ViewGroup): ViewHolder {
        val holder = ViewHolder(
                inflateView(
                        ResourcesHelper.resolveAttrResourceId(R.attr.list_item_track_queue, context),
                        parent
                ),
                false
        )
        setupImageIcon(holder)
        return holder
    }
}
