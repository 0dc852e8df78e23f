/*
 * Base dialog that shows a title, a list and an optional checkbox row, configured from the
 * argument keys in the companion object. onViewCreated reads the title and checkbox text. The
 * checkbox, its OK button and its tinted drawable exist only when checkbox text is supplied;
 * otherwise the linearCheck row is hidden. Drawables collected while the view is built are tinted
 * together whenever the dialog's color filter changes. List item clicks and OK clicks are
 * delivered to this object's listener methods.
 */
package air.stellio.player.Dialogs

import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper

import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView

abstract class BasePrefListDialog : BaseColoredDialog(), AdapterView.OnItemClickListener, View.OnClickListener {
    // Drawables that receive the dialog's color filter
    private val drawables = ArrayList<Drawable>()

    private var buttonOkView: View? = null
    protected lateinit var listView: ListView
        private set

    /**
     * checkBox is assigned only when this is true, so reading checkBox while it is false throws
     * UninitializedPropertyAccessException.
     */
    protected var hasCheckBox: Boolean = false
        private set
    protected lateinit var checkBox: CheckBox
        private set

    override val fixedWidth: Int
        get() = resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    protected abstract val isCheckedByDefault: Boolean

    class ItemViewHolder(root: View) {
        val radioButton: CompoundButton = root.findViewById<CompoundButton>(R.id.radioPreset)
        val textView: TextView = root.findViewById<TextView>(R.id.textItem)
    }

    /**
     * When the themed drawable is a LayerDrawable, only its content layer joins the tinted set, so
     * the other layers keep their colors. Each call adds another entry. It throws if the attribute
     * yields no drawable.
     */
    fun loadCheckBoxDrawable(): Drawable {
        val drawable = ResourcesHelper.getDrawableFromAttr(R.attr.dialog_checkbox_button, context!!)
        if (drawable is LayerDrawable) {
            drawables.add(drawable.findDrawableByLayerId(R.id.content))
        }
        return drawable!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments!!
        (view.findViewById<TextView>(R.id.textTitle)).text = bundle.getString(titleKey)
        val checkBoxText = bundle.getString(checkboxKey)
        // The checkbox mode depends only on whether the checkbox key is present in the arguments.
        hasCheckBox = checkBoxText != null
        if (hasCheckBox) {
            checkBox = view.findViewById(R.id.checkBox)
            checkBox.text = checkBoxText
            checkBox.isChecked = isCheckedByDefault
            buttonOkView = view.findViewById(R.id.buttonOk)
            buttonOkView?.setOnClickListener(this)
            // The OK background is tinted only for dialogs whose right button is colored.
            if (rightButtonColored && buttonOkView?.background != null) {
                drawables.add(buttonOkView!!.background!!)
            }
            checkBox.buttonDrawable = loadCheckBoxDrawable()
        } else {
            view.findViewById<View>(R.id.linearCheck).visibility = View.GONE
        }
        listView = view.findViewById<ListView>(R.id.listView)
        listView.onItemClickListener = this
    }

    /**
     * After the base class handles the filter, the same filter is pushed to every drawable
     * collected so far.
     */
    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)
        for (drawable in drawables) {
            drawable.colorFilter = filter
        }
    }

    override val layoutResId: Int
        get() = R.layout.dialog_pref_multiple_list

    /**
     * These are the argument keys; defPosKey and datasKey are not read in this class.
     */
    companion object {
        val defPosKey = "def_pos"
        val datasKey = "datas"
        val titleKey = "title"
        val checkboxKey = "checkbox"
    }
}
