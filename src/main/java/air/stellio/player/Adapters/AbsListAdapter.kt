/*
 * Extends InflatingBaseAdapter with an optional spacer header row, staggered row entry animations,
 * a selected row and a context menu controller. getView splits positions into header spacers and
 * data rows. Subclasses create and bind data rows through createViewHolder and bindViewHolder,
 * with the header offset already removed. Selection runs from a dots click through selectItemView
 * to the controller's menu, and run2 clears it again.
 */
package air.stellio.player.Adapters

import air.stellio.player.App
import air.stellio.player.Dialogs.BaseDialog
import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ViewUtils

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ListView

abstract class AbsListAdapter<VIEW_HOLDER : AbsListAdapter.ItemViewHolder>
constructor(
    context: Context,
    private var actionController: AbsContextMenuController?,
    listView: AbsListView?,
    private var hasHeader: Boolean = false
) : InflatingBaseAdapter(context), View.OnClickListener, BaseDialog.Callback {
    protected var listView: AbsListView?
        private set

    protected var selectorResId = 0
        private set
    // 519815 marks that no item is selected
    private var selectedPosition = 519815
    private var forceEmpty = false
    private var animStartPosition = 0
    private var animOffset = 0
    private var animEndPosition = 0
    private val animationStyle: Int
    var spacersVisible: Boolean
        private set
    private val spacerViews: MutableList<View> = ArrayList()
    private var animEndRunnable: Runnable? = null
    protected fun shouldAnimatePosition(position: Int): Boolean =
        position > animStartPosition && position <= animEndPosition

    open fun onStateChanged() {}
    /**
     * Stores itself in the view's tag so getView can recover the holder from a recycled
     * convertView; itemBackgroundView defaults to the row itself.
     */
    open class ItemViewHolder(val itemView: View, val itemBackgroundView: View = itemView) {
        init {
            itemView.tag = this
        }
    }

    open fun isHeaderPosition(position: Int): Boolean = position in 0 until headerCount

    protected fun createTopEmptyViewHolder(position: Int = 0): ItemViewHolder =
        ItemViewHolder(createSpacerView(position))

    private fun createSpacerView(position: Int): View {
        // Spacer height is the action bar height less the list divider, e.g. 168 px minus a 2 px
        // divider gives 166 px.
        val dividerHeight = (listView as? ListView)?.dividerHeight ?: 0
        val dummyHeight = ResourcesHelper.getDimensionPixelSizeFromAttr(
            android.R.attr.actionBarSize,
            context
        ) - dividerHeight
        val view = View(context).apply {
            // Replaces the spacer kept for this position or appends a new one, so hideSpacers and
            // showSpacers act on the latest spacers.
            if (spacerViews.size > position) {
                spacerViews[position] = this
            } else {
                spacerViews.add(this)
            }
        }
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dummyHeight)
        return LinearLayout(context).apply {
            layoutParams = AbsListView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            addView(view)
        }
    }

    fun resetAnimationState() {
        // With style 0 the fields keep start 0 and end 0, and no position passes
        // shouldAnimatePosition.
        if (animationStyle != 0) {
            // Start -1 and end Int.MAX_VALUE let position 0 and every later row animate until
            // startItemAnimation narrows the end.
            animStartPosition = -1
            animOffset = 0
            animEndPosition = Int.MAX_VALUE
        }
    }

    open fun selectItemView(position: Int, view: View) {
        if (getActionController() == null) return
        // The view must have a parent: that parent gets the selector background while
        // activateItemRow marks the row.
        selectedPosition = position
        (view.parent as View).setBackgroundResource(selectorResId)
        activateItemRow(view)
        performItemAction(position, view)
    }

    protected open fun performItemAction(position: Int, view: View) {
        getActionController()!!.showContextMenu(position, view, this)
    }

    fun hideSpacers() {
        if (!spacerViews.isEmpty() && spacersVisible) {
            for (dummyView in spacerViews) {
                dummyView.visibility = View.GONE
            }
            spacersVisible = false
        }
    }

    fun showSpacers() {
        if (!spacerViews.isEmpty() && !spacersVisible) {
            ViewUtils.setMargins(listView, null, 0, null, null)
            for (dummyView in spacerViews) {
                dummyView.visibility = View.VISIBLE
            }
            spacersVisible = true
        }
    }

    fun clearSpacers() {
        spacerViews.clear()
        // New spacer views start visible, so the flag is reset to match them.
        spacersVisible = true
    }

    fun scrollListTo(yPosition: Int) {
        hideSpacers()
        ViewUtils.setMargins(listView, null, yPosition, null, null)
    }

    /**
     * Removes the header offset and clamps at 0, e.g. with a header, list position 3 gives data
     * position 2 and the header itself gives 0.
     */
    fun toDataPosition(position: Int): Int = (position - headerCount).coerceAtLeast(0)

    override fun getCount(): Int {
        if (forceEmpty) return 0
        val dataCount = getDataCount()
        val headerCount = headerCount
        return dataCount + headerCount
    }

    abstract fun getDataCount(): Int
    abstract fun createViewHolder(position: Int, parent: ViewGroup): VIEW_HOLDER
    abstract fun bindViewHolder(position: Int, holder: VIEW_HOLDER)

    protected open fun startItemAnimation(root: View, position: Int) {
        if (!shouldAnimatePosition(position)) return
        val anim = AbsListFragment.createAnimation(
            animationStyle,
            context
        )
        if (animStartPosition >= 0) {
            // Each row after the first in a pass starts duration/3 later than the one before, e.g.
            // a 300 ms animation gives offsets of 100, 200 and 300 ms.
            animOffset += (anim.duration / 3).toInt()
            anim.startOffset = animOffset.toLong()
        } else {
            // The first animated row schedules one runnable, cancelling any pending post. After 20
            // ms that runnable caps animEndPosition at the last visible row less the list's header
            // views, so rows scrolled in later do not animate.
            if (animEndRunnable == null) {
                animEndRunnable = Runnable {
                    val lastVisiblePosition = listView!!.lastVisiblePosition
                    val headerCount = (listView as? ListView)?.headerViewsCount ?: 0
                    animEndPosition = lastVisiblePosition - headerCount
                }
            } else {
                listView!!.removeCallbacks(animEndRunnable)
            }
            listView!!.postDelayed(animEndRunnable, 20)
        }
        root.startAnimation(anim)
        // Later rows animate only if their position is higher, so scrolling back up shows no
        // animation.
        animStartPosition = position
    }

    protected open val headerCount: Int
        get() = if (hasHeader) 1 else 0

    fun enableHeader() {
        hasHeader = true
    }

    fun isHeaderEnabled(): Boolean = hasHeader

    open fun activateItemRow(view: View) {
        var parent: View? = view
        // Climbs to the view whose parent is the AbsListView, which is the row; if a non-ViewGroup
        // parent ends the climb, nothing is activated.
        while (parent != null && parent.parent !is AbsListView) {
            parent = if (parent.parent is ViewGroup) parent.parent as View else null
        }
        parent?.isActivated = true
    }

    override fun getViewTypeCount(): Int {
        return if (hasHeader) 2 else 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (isHeaderPosition(position)) 1 else super.getItemViewType(position)
    }

    override fun isEmpty(): Boolean {
        return forceEmpty || super.isEmpty()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var retView: View?
        if (isHeaderPosition(position)) {
            // Header rows reuse a recycled view as is, since spacers need no binding.
            retView = convertView ?: createSpacerView(position)
        } else {
            val dataPosition = toDataPosition(position)
            if (convertView == null) {
                val viewHolder = createViewHolder(dataPosition, parent)
                retView = viewHolder.itemView
                bindViewHolder(dataPosition, viewHolder)
            } else {
                retView = convertView
                // Relies on the tag set by ItemViewHolder, so createViewHolder must return a
                // holder whose itemView is the row.
                bindViewHolder(dataPosition, retView.tag as VIEW_HOLDER)
            }
        }
        return retView!!
    }

    override fun onClick(view: View) {
        if (view.id == R.id.imageDots) {
            // The dots view's tag must hold the data position as an Int, as bindItemView in
            // AbsLocalItemsAdapter sets it.
            selectItemView(view.tag as Int, view)
        }
    }

    fun attachListView(listView: AbsListView) {
        listView.adapter = this
        this.listView = listView
    }

    fun setSelectedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
    }

    fun getSelectedPosition(): Int = selectedPosition
    val resources: Resources
        get() = context.resources

    fun getForceEmpty(): Boolean = forceEmpty
    fun setForceEmpty(forceEmpty: Boolean) {
        this.forceEmpty = forceEmpty
        notifyDataSetChanged()
    }

    open fun getActionController(): AbsContextMenuController? = actionController

    open fun setActionController(actionController: AbsContextMenuController?) {
        this.actionController = actionController
    }

    /**
     * Lets go of the list view and its spacers when the list is destroyed, so a kept adapter does
     * not hold the old views.
     */
    fun release() {
        animEndRunnable?.let { listView?.removeCallbacks(it) }
        animEndRunnable = null
        listView = null
        clearSpacers()
    }

    fun disableAnimation() {
        // Start Int.MAX_VALUE and end 0 leave no position in range until resetAnimationState runs.
        animStartPosition = Int.MAX_VALUE
        animEndPosition = 0
    }

    override fun run2() {
        // A listener set through setOnResetSelectionListener replaces the default; without one,
        // the selection returns to its initial marker and all rows rebind.
        val listener = resetSelectionListener
        if (listener != null) {
            listener()
        } else {
            selectedPosition = 519815
            notifyDataSetChanged()
        }
    }

    private var resetSelectionListener: (() -> Unit)? = null

    /** Replaces the default reset (clear and redraw all rows) when the context menu closes. */
    fun setOnResetSelectionListener(listener: (() -> Unit)?) {
        resetSelectionListener = listener
    }

    companion object {}

    init {
        // Runs after every property initializer above, so the zero initializers cannot overwrite
        // the values set by resetAnimationState; animationStyle must be assigned before that call
        // reads it.
        selectorResId =
            ResourcesHelper.resolveAttrResourceId(R.attr.list_selector_reverse, context)
        // Without a list view at construction, animation stays off for the adapter's lifetime,
        // since animationStyle is a val.
        animationStyle =
            if (listView == null) 0 else App.pref.getInt("animatelist_pos", 1)
        this.listView = listView
        spacersVisible = true
        resetAnimationState()
    }
}
