/*
 * Turns drag-sort list callbacks into queue edits. A drop moves an item through DropAction, run by
 * the adapter with image loading, and a fling removal deletes its index. Drags do nothing.
 */
package air.stellio.player.Fragments

import com.mobeta.android.dslv.DragSortListView

class QueueListEditListener(val fragment: QueueFragment) : DragSortListView.DragSortListener {
    override fun drag(from: Int, to: Int) {
    }

    override fun drop(from: Int, to: Int) {
        val adapter = fragment.adapter
        adapter?.runWithImageLoading(fragment.listView, DropAction(this, from, to))
    }

    override fun remove(which: Int) {
        val activity = fragment.mainActivity!!
        activity.editQueue(RemoveAction(which))
    }
}
