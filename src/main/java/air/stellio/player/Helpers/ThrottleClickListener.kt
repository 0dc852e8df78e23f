package air.stellio.player.Helpers

import android.view.View

abstract class ThrottleClickListener : View.OnClickListener {

    private var lastClickTime: Long = 0

    // Fires only when at least 300 ms have passed since the click before
    override fun onClick(v: View) {
        val clickTime = System.currentTimeMillis()
        if (clickTime - lastClickTime >= 300) {
            onDebouncedClick(v)
        }
        // Updated on every click, fired or not, so each click is measured against the one just
        // before it.
        lastClickTime = clickTime
    }

    abstract fun onDebouncedClick(v: View)
}
