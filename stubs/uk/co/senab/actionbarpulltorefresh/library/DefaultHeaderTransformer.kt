/*
 * Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer (chrisbanes), because the
 * library is not served by any package registry. The header's first ProgressBar shows how far the
 * list is pulled, then runs while refreshing; a container listener is told when the header covers
 * the action bar and when it leaves it.
 */
package uk.co.senab.actionbarpulltorefresh.library

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

open class DefaultHeaderTransformer : HeaderTransformer() {
    interface ContainerListener {
        /** The header now covers the action bar: its children are hidden. */
        fun onHeaderShown()

        /** The header is gone: the action bar's children are shown again. */
        fun onHeaderHidden()
    }

    protected var progressBar: ProgressBar? = null
    private var containerListener: ContainerListener? = null
    private var actionBarColored = false
    private var progressColored = false
    private var progressColor: Int? = null

    override fun onViewCreated(activity: Activity, headerView: View) {
        super.onViewCreated(activity, headerView)
        progressBar = findProgressBar(headerView)
        progressBar?.max = PROGRESS_MAX
        applyColor()
        onReset()
    }

    private fun findProgressBar(view: View): ProgressBar? {
        if (view is ProgressBar) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findProgressBar(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    fun setContainerListener(listener: ContainerListener?) {
        containerListener = listener
    }

    /** Over a coloured action bar the progress is drawn white unless a colour is set. */
    fun setActionBarColored(colored: Boolean) {
        actionBarColored = colored
        applyColor()
    }

    /** A coloured progress follows the theme's accent colour instead of the set colour. */
    fun setProgressBarColored(colored: Boolean) {
        progressColored = colored
        applyColor()
    }

    fun setProgressBarColor(color: Int) {
        progressColor = color
        applyColor()
    }

    private fun applyColor() {
        val bar = progressBar ?: return
        val color = when {
            progressColored -> null
            progressColor != null -> progressColor
            actionBarColored -> Color.WHITE
            else -> null
        }
        val tint = color?.let { ColorStateList.valueOf(it) }
        bar.progressTintList = tint
        bar.indeterminateTintList = tint
    }

    override fun onReset() {
        progressBar?.let {
            it.isIndeterminate = false
            it.progress = 0
        }
    }

    override fun onPulled(percentagePulled: Float) {
        progressBar?.let {
            it.isIndeterminate = false
            it.progress = (percentagePulled.coerceIn(0f, 1f) * PROGRESS_MAX).toInt()
        }
    }

    override fun onReleaseToRefresh() {
        progressBar?.progress = PROGRESS_MAX
    }

    override fun onRefreshStarted() {
        progressBar?.isIndeterminate = true
    }

    override fun showHeaderView(): Boolean {
        val changed = super.showHeaderView()
        if (changed) containerListener?.onHeaderShown()
        return changed
    }

    override fun hideHeaderView(): Boolean {
        val changed = super.hideHeaderView()
        if (changed) containerListener?.onHeaderHidden()
        return changed
    }

    private companion object {
        const val PROGRESS_MAX = 1000
    }
}
