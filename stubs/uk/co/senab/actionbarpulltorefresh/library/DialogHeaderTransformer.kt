/*
 * Stand-in for the dialogs' pull-to-refresh header transformer of ActionBar-PullToRefresh
 * (chrisbanes), because the library is not served by any package registry: the default header
 * whose progress can also be tinted through a colour filter.
 */
package uk.co.senab.actionbarpulltorefresh.library

import android.graphics.ColorFilter

class DialogHeaderTransformer : DefaultHeaderTransformer() {
    fun setColorFilter(filter: ColorFilter?) {
        progressBar?.let {
            it.progressDrawable?.colorFilter = filter
            it.indeterminateDrawable?.colorFilter = filter
            it.invalidate()
        }
    }
}
