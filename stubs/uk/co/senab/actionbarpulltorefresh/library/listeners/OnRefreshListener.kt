/*
 * Stand-in for ActionBar-PullToRefresh's OnRefreshListener (chrisbanes), because the library is
 * not served by any package registry.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners

import android.view.View

interface OnRefreshListener {
    /** Called when the user pulled [view] far enough and let go; the view is null when none. */
    fun onRefreshStarted(view: View?)
}
