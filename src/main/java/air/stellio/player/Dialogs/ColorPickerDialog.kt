/*
 * Dialog for choosing a color. It opens at the "intColor" argument, shows old and new color panels
 * with the current hex text, and on OK reports the color, its hex string and the caller's id to
 * ColorPickedListener. Tapping the hex text opens an InputDialog. This class validates the typed
 * text, and onSave applies it to the picker and the old panel. The picker color survives
 * recreation through saved state. After recreation, onActivityCreated re-registers this dialog as
 * listener on the InputDialog found by tag, since listeners are not restored.
 */
package air.stellio.player.Dialogs

import afzkl.development.colorpickerview.view.ColorPanelView
import afzkl.development.colorpickerview.view.ColorPickerView

import air.stellio.player.R
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.ResourcesHelper

import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class ColorPickerDialog : BaseColoredDialog(), ColorPickerView.OnColorChangedListener, View.OnClickListener, InputDialog.InputListener {
    private var colorPicker: ColorPickerView? = null
    private var newColorPanel: ColorPanelView? = null
    private var colorText: TextView? = null
    private var oldColorPanel: ColorPanelView? = null
    private lateinit var buttonOk: View

    /**
     * This comes from the "id" argument, defaults to 0, and is passed unchanged to onColorPicked.
     */
    private var targetId: Int = 0

    interface ColorPickedListener {
        fun onColorPicked(color: Int, colorHex: String, id: Int)
    }

    private var colorListener: ColorPickedListener? = null

    fun setColorListener(colorListener: ColorPickedListener) {
        this.colorListener = colorListener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The listener is only reattached on recreation; a fresh InputDialog gets it directly in
        // onClick.
        if (savedInstanceState != null) {
            val d = fragmentManager!!.findFragmentByTag("InputDialog") as InputDialog?
            d?.setInputListener(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // In onViewCreated this saved color takes precedence over the argument color.
        outState.putInt("intColor", colorPicker!!.color)
    }

    /**
     * The text is expected to have passed validate, because Color.parseColor throws on unparseable
     * input. The old panel also takes the entered color, so both panels match afterwards.
     */
    override fun onSave(text: String) {
        val colorInt = Color.parseColor(text)
        colorPicker!!.setColor(colorInt, true)
        oldColorPanel!!.setColor(colorInt)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonOk -> {
                // The listener is optional, and the dialog closes either way.
                if (colorListener != null) {
                    val color = colorPicker!!.color
                    colorListener!!.onColorPicked(color, ColorUtils.toHexString(color), targetId)
                }
                dismiss()
            }
            R.id.textColor -> {
                val title = getString(R.string.enter_a_color)
                val colorInputDialog = InputDialog.newInstance("#FFFFFFFF", title, ColorUtils.toHexString(colorPicker!!.color), null)
                colorInputDialog.setInputListener(this)
                // The "InputDialog" tag must match the lookup in onActivityCreated.
                colorInputDialog.show(fragmentManager!!, "InputDialog")
            }
        }
    }

    override fun canDismiss() = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val intColor = arguments!!.getInt("intColor", Color.WHITE)
        targetId = arguments!!.getInt("id", 0)

        colorPicker = view.findViewById<ColorPickerView>(R.id.color_picker_view)

        oldColorPanel = view.findViewById<ColorPanelView>(R.id.color_panel_old)
        colorText = view.findViewById<TextView>(R.id.textColor)
        newColorPanel = view.findViewById<ColorPanelView>(R.id.color_panel_new)

        buttonOk = view.findViewById(R.id.buttonOk)
        buttonOk.setOnClickListener(this)

        val isLarge = ResourcesHelper.isLarge
        // Small landscape means landscape on a screen that is not large.
        val isSmallLandscape = ResourcesHelper.isLandscape && !isLarge
        if (isSmallLandscape) {
            // Align the color panels with the picker and save space by hiding the title
            (oldColorPanel!!.parent as LinearLayout).setPadding(Math.round(colorPicker!!.drawingOffset), 0, Math.round(colorPicker!!.drawingOffset), 0)
            view.findViewById<View>(R.id.textTitle).visibility = View.GONE
        }
        // The alpha slider appears only when requested and the screen is not small landscape.
        colorPicker!!.setAlphaSliderVisible(arguments!!.getBoolean("showAlphaPanel") && !isSmallLandscape)
        colorPicker!!.setOnColorChangedListener(this)
        // The saved color wins over the argument, while the old panel always shows the argument.
        // For example, open with red, drag to blue and rotate: the picker returns to blue and the
        // old panel stays red.
        colorPicker!!.setColor(savedInstanceState?.getInt("intColor", intColor) ?: intColor, true)
        oldColorPanel!!.setColor(intColor)
        colorText!!.setOnClickListener(this)
    }

    /**
     * This returns an error message for empty text or text InputDialog.isValidColor rejects; null
     * means the text is accepted.
     */
    override fun validate(text: String): String? =
            if (TextUtils.isEmpty(text) || !InputDialog.isValidColor(text))
                getString(R.string.error) + ": " + getString(R.string.error_color_invalid)
            else null

    /**
     * Each picker change refreshes the hex text and the new panel, and the old panel is left
     * untouched.
     */
    override fun onColorChanged(color: Int) {
        colorText!!.text = Html.fromHtml("<u>${ColorUtils.toHexString(color)}</u>")
        newColorPanel!!.setColor(color)
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        // buttonOk is lateinit, so this must not run before onViewCreated assigns it.
        if (rightButtonColored) {
            val rightButtonBackground: Drawable = buttonOk.background
            rightButtonBackground.colorFilter = colorFilter
        }
    }

    override val layoutResId: Int
        get() = R.layout.dialog_pick_color

    companion object {

        /**
         * The arguments written here are the ones onViewCreated reads: the initial color, the
         * target id, and whether the alpha slider may be shown.
         */
        fun newInstance(curColor: Int, targetId: Int, showAlphaPanel: Boolean): ColorPickerDialog {
            val result = ColorPickerDialog()
            val args = Bundle()
            args.putInt("intColor", curColor)
            args.putInt("id", targetId)
            args.putBoolean("showAlphaPanel", showAlphaPanel)
            result.arguments = args

            return result
        }

    }
}
