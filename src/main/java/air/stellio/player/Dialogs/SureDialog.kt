/*
 * A confirmation dialog with a title, an optional subtitle and a checkbox whose state is saved to
 * App.pref under a key; clicking the confirm button passes an integer id to a callback.
 * newInstance stores the settings in the fragment arguments, onCreate reads the key and id back,
 * and onViewCreated builds the views from them. The callback lambda is not stored in the
 * arguments, so setCallback must be called on the new instance before it is shown.
 */
package air.stellio.player.Dialogs

import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ViewUtils
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment

class SureDialog : BaseColoredDialog(), View.OnClickListener {
    lateinit var checkBox: CheckBox
    private lateinit var buttonSure: View

    /**
     * The checkbox button drawable's content layer, tinted in onColorFilterChanged; it stays null
     * when there is no key or the drawable is not a LayerDrawable.
     */
    private var contentDrawable: Drawable? = null

    override val fixedWidth: Int get() = resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    override val layoutResId: Int get() = R.layout.dialog_sure

    var key: String? = null
        private set

    private var callback: ((Int) -> Unit)? = null

    fun setCallback(callback: ((Int) -> Unit)?) {
        this.callback = callback
    }

    /**
     * This id is handed to the callback, so one action can tell which request was confirmed.
     */
    private var callbackId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        key = arguments!!.getString("key")
        callbackId = arguments!!.getInt("callback")
    }

    override fun onClick(v: View) {
        // With no callback set, a click only dismisses the dialog.
        callback?.invoke(callbackId)
        dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        checkBox = view.findViewById(R.id.checkBox)
        if (key == null) {
            // INVISIBLE rather than GONE keeps the checkbox's space in the layout.
            checkBox.visibility = View.INVISIBLE
        } else {
            val pref = App.pref
            checkBox.isChecked = pref.getBoolean(key, arguments!!.getBoolean("defaultCheckboxValue"))
            // Each toggle is written at once, so the preference changes even if the dialog is then
            // closed without confirming.
            checkBox.setOnCheckedChangeListener { _, isChecked -> App.pref.edit().putBoolean(key, isChecked).apply() }
            val drawable = ResourcesHelper.getDrawableFromAttr(R.attr.dialog_checkbox_button, context!!)
            checkBox.buttonDrawable = drawable
            if (drawable is LayerDrawable) {
                contentDrawable = drawable.findDrawableByLayerId(R.id.content)
            }
        }

        buttonSure = view.findViewById(R.id.buttonSure)
        buttonSure.setOnClickListener(this)

        val textTitle = view.findViewById<TextView>(R.id.textTitle)
        val textSubTitle = view.findViewById<TextView>(R.id.textSubTitle)

        // With a title, the subtitle gets no extra top padding; without one, the title is hidden
        // and the subtitle gets 6dp top padding and zero bottom padding.
        arguments!!.getString("title")?.let {
            textTitle.text = it
            ViewUtils.addPaddingTop(textSubTitle, ResourcesHelper.dpToPx(0))
        } ?: run {
            textTitle.visibility = View.GONE
            textSubTitle.setPadding(textSubTitle.paddingLeft, ResourcesHelper.dpToPx(6), textSubTitle.paddingRight, 0)
        }

        arguments!!.getString("subtitle")?.let {
            textSubTitle.text = it
        }

        arguments?.getString("checkboxText")?.let {
            // An empty string keeps the checkbox text from the layout.
            if (it.isNotEmpty()) {
                checkBox.text = it
            }
        }
    }

    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)

        // The confirm button is tinted only when the base class's rightButtonColored flag is true.
        if (rightButtonColored) {
            buttonSure.background.colorFilter = filter
        }
        contentDrawable?.colorFilter = filter
    }

    companion object {
        fun newInstance(key: String, title: String?, callback: Int,
                        checkboxText: String? = null, subtitle: String? = null,
                        defaultCheckboxValue: Boolean = false): SureDialog {
            val f = SureDialog()
            val bundle = Bundle()
            bundle.putString("key", key)
            bundle.putString("title", title)
            bundle.putInt("callback", callback)
            bundle.putString("checkboxText", checkboxText)
            bundle.putString("subtitle", subtitle)
            bundle.putBoolean("defaultCheckboxValue", defaultCheckboxValue)
            f.arguments = bundle
            return f
        }

        // Runs the action at once if the stored preference for the key is set, otherwise asks first.
        fun showUnlessConfirmed(action: ((Int) -> Unit), fragment: Fragment, key: String, title: String, callback: Int = 0) {
            // If the box was checked earlier, the stored value is true, so the action runs
            // immediately with the callback id and no dialog appears.
            if (App.pref.getBoolean(key, false)) {
                action(callback)
            } else {
                val dialog = newInstance(key, title, callback)
                dialog.setCallback(action)
                // A retained instance keeps its callback field across activity recreation.
                dialog.retainInstance = true
                dialog.show(fragment.fragmentManager!!, "SureDialog")
            }
        }
    }
}
