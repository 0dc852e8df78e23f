/*
 * Stand-in for ActionBar-PullToRefresh's HeaderTransformer (chrisbanes), because the library is
 * not served by any package registry. It shows the header view and follows the pull's stages.
 */
package uk.co.senab.actionbarpulltorefresh.library

import android.app.Activity
import android.view.View

abstract class HeaderTransformer {
    protected var headerView: View? = null

    open fun onViewCreated(activity: Activity, headerView: View) {
        this.headerView = headerView
    }

    open fun onReset() {}

    open fun onPulled(percentagePulled: Float) {}

    open fun onReleaseToRefresh() {}

    open fun onRefreshStarted() {}

    /** Returns whether the header became visible. */
    open fun showHeaderView(): Boolean {
        val view = headerView ?: return false
        val changed = view.visibility != View.VISIBLE
        view.visibility = View.VISIBLE
        return changed
    }

    /** Returns whether the header became hidden. */
    open fun hideHeaderView(): Boolean {
        val view = headerView ?: return false
        val changed = view.visibility != View.GONE
        view.visibility = View.GONE
        return changed
    }
}
