/*
 * Binds each recycled row to the track at its position in audioList, applying dimming, alpha, text
 * fields and playing state, and then starting the row animation.
 */
package air.stellio.player.Adapters

import air.stellio.player.Datas.AudioSource
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController

import android.content.Context
import android.widget.AbsListView

open class SelectableAudiosListAdapter(
        list: AudioSource<*>,
        context: Context,
        contextMenuController: AbsContextMenuController,
        listView: AbsListView?,
        compact: Boolean = false
) : SelectableAudiosAdapter(
        list,
        context,
        contextMenuController,
        listView,
        compact
) {
    override fun setHolderPosition(position: Int, holder: ViewHolder) {
        super.setHolderPosition(position, holder)

        // Positions beyond the current list leave the row as the base class set it; the dimming
        // flag comes from the list's state.
        audioList.getOrNull(position)?.let { audio ->
            applyDimming(holder.backgroundView, audioList.state.isDimmed)
            updateAlphaByAudio(holder, audio)
            bindFields(holder, audio, audioList.state.isSearchable, audioList, position)
            bindViewHolder(holder, position, audio)
            startItemAnimation(holder.itemView, position)
        }


    }
}
