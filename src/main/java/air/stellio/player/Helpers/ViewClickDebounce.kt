/*
 * Wraps a lambda in RxDebouncedClickListener, so clicks within debounceMs (300 by default) of an
 * accepted one are dropped.
 */
package air.stellio.player.Helpers

import android.view.View

@JvmOverloads
fun View.setOnClickDebounceListener(debounceMs: Long = 300L, listener: (View) -> Unit) {
    setOnClickListener(object : RxDebouncedClickListener(debounceMs) {
        override fun onViewClick(view: View) {
            listener(view)
        }
    })
}
