/*
 * Single-choice list dialog that stores the chosen entry in the app preferences. The companion
 * factories build the argument Bundle with the entries, initial position and title, and optionally
 * a preference key, a checkbox title and a string resource for an extra checkbox. onViewCreated
 * reads the key, attaches a PrefListAdapter and may insert the extra checkbox under the list.
 * Tapping a row marks it, saves its position and text under the key unless the interceptor
 * consumes the tap, then dismisses and runs the confirm callback. The base dialog's button click
 * saves only the checkbox states, and color filter changes are forwarded to the adapter.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Adapters.InflatingBaseAdapter
import air.stellio.player.Utils.ResourcesHelper
import android.content.Context
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.LinearLayout

class PrefDialog : BasePrefListDialog() {
    /**
     * Preference name; the derived names append "_pos", "_check" and "_check_add". Only
     * newInstanceWithCheckbox puts it into the arguments.
     */
    private var key: String? = null
    private var adapter: PrefListAdapter? = null
    private var additionalCheckBox: CheckBox? = null

    private var confirmCallback: (() -> Unit)? = null
    // Returning true means the click was handled and the selection is not saved
    private var itemInterceptor: ((position: Int) -> Boolean)? = null
    /**
     * Reads the stored checkbox state under key plus "_check", giving false when nothing is
     * stored.
     */
    override val isCheckedByDefault: Boolean get() = App.pref.getBoolean(key!! + "_check", false)

    /**
     * Adapter that draws each entry as a radio row and marks only selectedPosition as checked.
     */
    private class PrefListAdapter(context: Context,
                               private var selectedPosition: Int,
                               val datas: Array<String>) :
        InflatingBaseAdapter(context) {

        // Created only when the theme asks for colored selected radio buttons. It then collects
        // the tintable layer of each inflated radio drawable, so applyColorFilter can recolor rows
        // already created.
        private var radioDrawables: MutableList<Drawable>? = null

        private val selectedBackground = ResourcesHelper.resolveAttrResourceId(
            R.attr.dialog_list_selected_background,
            context
        )

        private val coloredSelection = ResourcesHelper.getBooleanFromAttr(
            R.attr.dialog_list_selected_colored,
            context
        )

        init {
            if (ResourcesHelper.getBooleanFromAttr(R.attr.dialog_radio_button_selected_colored,
                    context)) {
                radioDrawables = java.util.ArrayList()
            }
        }

        fun setSelectedPosition(position: Int) {
            selectedPosition = position
            notifyDataSetChanged()
        }

        override fun getCount() = datas.size

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: BasePrefListDialog.ItemViewHolder
            if (convertView == null) {
                view = inflateView(R.layout.item_preset, parent)
                view.findViewById<View>(R.id.imageClose).visibility = View.GONE
                holder = BasePrefListDialog.ItemViewHolder(view)
                val radioDrawable = ResourcesHelper.getDrawableFromAttr(
                    R.attr.dialog_radio_button,
                    context
                )
                holder.radioButton.setButtonDrawable(radioDrawable)
                // Only a LayerDrawable is tinted, and only its android.R.id.content layer. That
                // layer gets the current app filter now and is kept for later filter changes.
                if (radioDrawables != null && radioDrawable is LayerDrawable) {
                    val checkedColorDrawable =
                        radioDrawable.findDrawableByLayerId(android.R.id.content)
                    checkedColorDrawable.setColorFilter(AbsMainActivity.colorFilter)
                    radioDrawables?.add(checkedColorDrawable)
                }
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as BasePrefListDialog.ItemViewHolder
            }
            holder.textView.text = datas[position]
            // The selected row gets the theme's selected background, tinted with the app color
            // filter only when the theme marks selection as colored.
            if (position == selectedPosition) {
                val background = context.resources.getDrawable(selectedBackground)
                if (coloredSelection) {
                    background.setColorFilter(AbsMainActivity.colorFilter)
                }
                holder.radioButton.isChecked = true
                view.background = background
                view.isActivated = true
            } else {
                // Recycled views must be reset here; otherwise a row that was selected earlier
                // would keep its background and check mark.
                view.apply {
                    background = null
                    holder.radioButton.isChecked = false
                    isActivated = false
                }
            }
            return view
        }

        fun applyColorFilter(colorFilter: ColorFilter?) {
            radioDrawables?.let {
                for (drawable in it) {
                    drawable?.setColorFilter(colorFilter)
                }
            }
        }
    }

    override fun onItemClick(
        parent: AdapterView<*>, view: View, position: Int, id: Long
    ) {
        adapter!!.setSelectedPosition(position)

        // Saving is skipped when the interceptor returns true or no key was given. Example: key
        // "sort" at position 2 stores "sort_pos" = 2 and "sort" = datas[2], plus "sort_check" when
        // the dialog has a checkbox.
        if (itemInterceptor?.invoke(position) != true && key != null) {
            App.pref.edit().apply {
                putInt(key + "_pos", position)
                putString(key, adapter!!.datas[position])
                if (hasCheckBox) {
                    putBoolean(key + "_check", checkBox.isChecked)
                }
            }.apply()
        }

        // The callback runs after dismissal whether or not anything was saved.
        dismiss()
        confirmCallback?.invoke()
    }

    fun setConfirmCallback(confirmCallback: (() -> Unit)?) {
        this.confirmCallback = confirmCallback
    }

    fun setItemInterceptor(itemInterceptor: ((position: Int) -> Boolean)?) {
        this.itemInterceptor = itemInterceptor
    }

    /**
     * Button path: stores only the checkbox states; the list selection is saved from onItemClick.
     */
    override fun onClick(v: View) {
        App.pref.edit()
            .putBoolean(key!! + "_check", checkBox.isChecked)
            .apply()

        additionalCheckBox?.also {
            App.pref.edit()
                .putBoolean(key!! + "_check_add", it.isChecked)
                .apply()

        }

        dismiss()

        confirmCallback?.invoke()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        val args = arguments!!

        // The key is read before super.onViewCreated because isCheckedByDefault dereferences it
        // with !!.
        key = args.getString(keyExtra)

        super.onViewCreated(view, savedInstanceState)


        adapter = PrefListAdapter(
            activity!!,
            args.getInt(BasePrefListDialog.defPosKey),
            args.getStringArray(BasePrefListDialog.datasKey)!!
        ).also {
            listView.adapter = it
        }

        // An argument of 0, or no argument, means no extra checkbox; any other value is the string
        // resource for its label.
        args.getInt("additionalCheckbox", 0).takeIf { it != 0 }
            ?.let { resId ->
                val layoutChecks = view.findViewById<LinearLayout>(R.id.linearRoot)
                val margin = ResourcesHelper.getDimensionPixelSizeFromAttr(
                    R.attr.dialog_pref_multiple_list_margin_left,
                    requireActivity()
                )
                additionalCheckBox = LayoutInflater.from(requireActivity())
                    .inflate(R.layout.item_pref_checkbox, layoutChecks, false) as CheckBox

                additionalCheckBox!!.apply {
                    setText(resId)
                    // Its initial state comes from key plus "_check_add", the same name onClick
                    // writes.
                    isChecked = App.pref.getBoolean("${key!!}_check_add", false)
                    val margin2 = ResourcesHelper.dpToPx(5)
                    setButtonDrawable(loadCheckBoxDrawable())
                    val layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    val linearCheck = layoutChecks.findViewById<LinearLayout>(R.id.linearCheck)
                    // The left margin adds linearCheck's left padding to the theme margin, so the
                    // new box lines up with the existing checkbox row; the top margin is 12dp and
                    // the bottom margin is 5dp.
                    layoutParams.setMargins(
                        margin + linearCheck.paddingLeft,
                        ResourcesHelper.dpToPx(12),
                        margin,
                        margin2
                    )
                    // Inserted directly after the list view, so it sits between the list and
                    // whatever follows it in linearRoot.
                    layoutChecks.addView(
                        this,
                        layoutChecks.indexOfChild(listView) + 1,
                        layoutParams
                    )
                }
            }
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        adapter?.let {
            it.applyColorFilter(colorFilter)
        }
    }

    companion object {
        /**
         * Argument name under which the preference key is passed.
         */
        private var keyExtra = "key"

        private fun createArgs(position: Int, datas: Array<String>, title: String) =
            Bundle().apply {
                putStringArray(BasePrefListDialog.datasKey, datas)
                putInt(BasePrefListDialog.defPosKey, position)
                putString(BasePrefListDialog.titleKey, title)
            }

        fun newInstance(position: Int, datas: Array<String>, title: String) =
            PrefDialog().apply {
                // No key is stored here, so key stays null and onItemClick saves no selection.
                createArgs(position, datas, title)
                    .let { arguments = it }
            }

        fun newInstanceWithCheckbox(
            position: Int,
            datas: Array<String>,
            title: String,
            key: String,
            checkBoxTitle: String,
            additionalCheckbox: Int? = null
        ): PrefDialog {
            val dialog = PrefDialog()
            val bundle = createArgs(position, datas, title)
            bundle.putString(keyExtra, key)
            bundle.putString(BasePrefListDialog.checkboxKey, checkBoxTitle)
            // Stored only when not null, so onViewCreated reads the default 0 and adds no extra
            // checkbox.
            additionalCheckbox?.let {
                bundle.putInt("additionalCheckbox", it)
            }
            dialog.arguments = bundle
            return dialog
        }
    }

}
