/*
 * A non-cancellable AlertDialog with a custom layout whose two buttons run caller-supplied
 * callbacks and then dismiss it. newInstance packs the layout, hidden title, right button text and
 * subtitle into the arguments, and the caller then assigns cancelCallback. If the dialog goes away
 * without a button press, onDismiss runs the cancel callback instead.
 */
package air.stellio.player.Dialogs

import air.stellio.player.R
import air.stellio.player.Fragments.putArgs
import android.content.DialogInterface
import android.os.Bundle
import android.view.View

class StoreDialog: AlertDialog() {
    companion object {
        fun newInstance(rightButtonResId: Int, subtitle: String): StoreDialog {
            return StoreDialog().putArgs {
                putInt("layoutId", R.layout.dialog_play_nbo)
                putBoolean("showTitle", false)
                putInt("rightButtonResId", rightButtonResId)
                putString("subtitleText", subtitle)
            }
        }
    }

    /**
     * Runs at most once: either from the cancel button, or from onDismiss when no button was
     * pressed.
     */
    var cancelCallback: (() -> Unit)? = null

    override fun onClick(v: View) {
        when(v.id) {
            R.id.buttonCancel -> {
                cancelCallback?.invoke()
            }
            R.id.buttonSure -> {
                sureCallback?.invoke(0)
            }
        }
        // Cleared before dismiss() so that a later onDismiss finds null and cannot run the cancel
        // callback a second time after a button press.
        cancelCallback = null
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The callback runs only while a context is attached, because orientation is read through
        // it.
        context?.resources?.configuration?.orientation?.let {
            cancelCallback?.invoke()
        }
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back presses and outside touches cannot close the dialog, so it ends through the buttons
        // or a direct dismiss().
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        view.findViewById<View>(R.id.buttonCancel).setOnClickListener(this)
    }
}
