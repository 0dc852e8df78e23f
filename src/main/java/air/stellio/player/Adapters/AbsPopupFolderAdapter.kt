/*
 * Lists folders ahead of audio rows. The first folderCount data positions are folders and open the
 * folder controller's menu. The rest map to the superclass's audio entries.
 */
package air.stellio.player.Adapters

import air.stellio.player.Datas.AudioSource
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper

import android.content.Context
import android.view.View
import android.widget.AbsListView

abstract class AbsPopupFolderAdapter(
    audioHolder: AudioSource<*>,
    context: Context,
    singleActionController: AbsContextMenuController,
    popupFolderController: AbsContextMenuController,
    listView: AbsListView?
) : SelectableAudiosAdapter(
    audioHolder,
    context,
    singleActionController,
    listView
) {
    private val folderController: AbsContextMenuController = popupFolderController
    protected val folderItemHeight: Int

    protected fun getFolderController(): AbsContextMenuController = folderController

    init {
        folderItemHeight = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.list_folder_item_height, context)
    }

    override fun bindViewHolder(position: Int, holder: AbsAudiosAdapter.ViewHolder) {
        super.bindViewHolder(position, holder)
        // Animates after binding, so the row runs its entry animation with its new content.
        startItemAnimation(holder.itemView, position)
    }

    override fun performItemAction(position: Int, view: View) {
        // With folderCount 2, position 1 opens the folder menu, while position 5 passes position 3
        // to the superclass action.
        if (isFolderPosition(position)) {
            folderController.showContextMenu(position, view, this)
        } else {
            super.performItemAction(position - folderCount, view)
        }
    }

    abstract val folderCount: Int
    /**
     * E.g. 10 audios and 2 folders give 12 data rows.
     */
    override fun getDataCount(): Int = audioList.size() + folderCount
    fun isFolderPosition(position: Int): Boolean = folderCount > position
}
