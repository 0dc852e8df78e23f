/*
 * Keeps at most one app toast on screen. Each show call first cancels the tracked toast, then
 * builds a new one from the application context and registers it through trackToast as
 * currentToast. A ToastCleanupTask posted on App.handler clears currentToast once the toast's time
 * has passed, unless a newer toast replaced it. Errors while creating or showing a toast are
 * swallowed.
 */
package air.stellio.player.Utils

import air.stellio.player.App
import air.stellio.player.R
import android.annotation.SuppressLint
import android.widget.Toast
import androidx.annotation.StringRes

object ToastManager {
    /**
     * Holds the toast that cancelCurrent will cancel; it is null when none is shown or after
     * cleanup.
     */
    private var currentToast: Toast? = null

    // region Show
    fun showPleaseWait() = showShort(R.string.please_wait)

    @SuppressLint("ShowToast")
    fun showLongMessage(message: String) {
        try {
            cancelCurrent()
            currentToast = Toast.makeText(App.instance, message, Toast.LENGTH_LONG).apply { trackToast(this).show() }
        } catch (ignored: Throwable) {
        }

    }

    @SuppressLint("ShowToast")
    fun showLong(@StringRes message: Int) {
        try {
            cancelCurrent()
            currentToast = Toast.makeText(App.instance, message, Toast.LENGTH_LONG).apply { trackToast(this).show() }
        } catch (ignored: Throwable) {
        }

    }

    fun cancelCurrent() {
        if (currentToast != null) {
            currentToast!!.cancel()
            currentToast = null
        }
    }

    @SuppressLint("ShowToast")
    fun showShortMessage(message: String?) {
        // Null or empty messages return early without cancelling the current toast.
        if (message.isNullOrEmpty()) {
            return
        }

        try {
            cancelCurrent()
            currentToast = Toast.makeText(App.instance, message, Toast.LENGTH_SHORT).apply { trackToast(this).show() }
        } catch (ignored: Throwable) {
        }

    }

    @SuppressLint("ShowToast")
    fun showShort(@StringRes message: Int) {
        try {
            cancelCurrent()
            currentToast = Toast.makeText(App.instance, message, Toast.LENGTH_SHORT).apply { trackToast(this).show() };
        } catch (e: Throwable) {
            // Unlike the other show methods, this one prints the failure instead of ignoring it.
            e.printStackTrace()
        }
    }
    // endregion

    private fun trackToast(toast: Toast): Toast {
        currentToast = toast
        // The cleanup delay is 2000 × 2 = 4000 ms for short toasts and 2000 × 3.5 = 7000 ms for
        // long ones.
        val delay = (2000 * durationFactor(toast.duration)).toInt()
        App.handler.postDelayed(ToastCleanupTask(toast), delay.toLong())
        return toast
    }

    private fun durationFactor(duration: Int) = if (duration == Toast.LENGTH_SHORT) 2f else 3.5f

    private class ToastCleanupTask(private val toast: Toast) : Runnable {
        override fun run() {
            // Clears only if the tracked toast is still this one, so a later toast's tracking is
            // not wiped.
            if (currentToast == toast) {
                currentToast = null
            }
        }
    }

}
