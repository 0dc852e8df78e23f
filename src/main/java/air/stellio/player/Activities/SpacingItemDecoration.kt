/*
 * Adds gaps to a grid. Every row after the first gets the full spacing on top, and neighbouring
 * columns get half the spacing on their shared sides.
 */
package air.stellio.player.Activities

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(
        private val spacing: Int,
        private val spanCount: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // With spanCount 3, positions 0 to 2 form the first row and get no top gap. Position 3
        // onward gets one.
        if (position / spanCount != 0) {
            outRect.top = spacing
        }
        if (spanCount >= 2) {
            // With spacing 16 and spanCount 3: column 0 gets right 8, column 2 gets left 8, and
            // the middle column gets 8 on both sides. A single column gets no side gaps.
            val column = position % spanCount
            if (column == 0) {
                outRect.right = spacing / 2
            }
            if (column == spanCount - 1) {
                outRect.left = spacing / 2
            }
            if (spanCount >= 3 && column > 0 && column < spanCount - 1) {
                outRect.right = spacing / 2
                outRect.left = spacing / 2
            }
        }
    }
}
