package air.stellio.player.Dialogs

import air.stellio.player.Fragments.putArgs
import air.stellio.player.R
import android.os.Bundle
import android.view.View
import android.widget.TextView

/**
 * A message with a confirm button and, when asked for, a cancel button. The confirm callback is
 * kept in memory only, so owners attach it again after recreation.
 */
open class AlertDialog : BaseColoredDialog(), View.OnClickListener {

    protected var sureCallback: ((Int) -> Unit)? = null

    fun setCallback(callback: ((Int) -> Unit)?) {
        sureCallback = callback
    }

    override val layoutResId: Int
        get() = arguments?.getInt("layoutId", R.layout.dialog_play_nbo) ?: R.layout.dialog_play_nbo

    override val fixedWidth: Int
        get() = resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments ?: Bundle()
        view.findViewById<TextView>(R.id.textTitle)?.visibility =
                if (args.getBoolean("showTitle", true)) View.VISIBLE else View.GONE
        val subtitle = view.findViewById<TextView>(R.id.textSubTitle)
        val messageRes = args.getInt("messageRes")
        when {
            args.containsKey("subtitleText") -> subtitle?.text = args.getString("subtitleText")
            messageRes != 0 -> subtitle?.setText(messageRes)
        }
        val buttonSure = view.findViewById<TextView>(R.id.buttonSure)
        args.getInt("rightButtonResId").takeIf { it != 0 }?.let { buttonSure.setText(it) }
        buttonSure.setOnClickListener(this)
        view.findViewById<View>(R.id.buttonCancel)?.let {
            it.visibility = if (args.getBoolean("showCancel", true)) View.VISIBLE else View.GONE
            it.setOnClickListener(this)
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.buttonSure) sureCallback?.invoke(0)
        dismiss()
    }

    companion object {
        /**
         * The message alone, with a cancel button next to the confirm one when showCancel is set.
         */
        fun newInstance(messageRes: Int, showCancel: Boolean): AlertDialog = AlertDialog().putArgs {
            putInt("messageRes", messageRes)
            putBoolean("showTitle", false)
            putBoolean("showCancel", showCancel)
        }

        /**
         * The message shown in a layout of its own (which has textSubTitle and buttonSure).
         */
        fun create(layoutRes: Int, messageRes: Int): AlertDialog = AlertDialog().putArgs {
            putInt("layoutId", layoutRes)
            putInt("messageRes", messageRes)
        }
    }
}
