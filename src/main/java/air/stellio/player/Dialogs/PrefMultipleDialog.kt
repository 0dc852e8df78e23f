/*
 * Multi-choice list dialog. Each row toggles a flag in a BooleanArray taken from the arguments
 * under defPosKey, and the confirm click hands that array to the selection listener. The listener
 * also receives whether the base dialog's checkbox is present and checked. Confirming with no row
 * checked shows an error toast and leaves the dialog open.
 */
package air.stellio.player.Dialogs

import air.stellio.player.R
import air.stellio.player.Adapters.InflatingBaseAdapter
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

class PrefMultipleDialog : BasePrefListDialog() {
    protected lateinit var adapter: CheckAdapter
    private var selectionListener: Function2<BooleanArray, Boolean, Unit>? = null

    /**
     * Initial state of the base checkbox, false when the argument is absent.
     */
    override val isCheckedByDefault: Boolean get() = arguments!!.getBoolean(checkboxValueKey)

    protected inner class CheckAdapter(
        context: Context,
        private var checkedStates: BooleanArray,
        private val datas: Array<String>
    ) : InflatingBaseAdapter(context) {
        // Flips one flag in place and redraws; for example, [true, false] toggled at 1 becomes
        // [true, true].
        fun toggle(position: Int) = with(checkedStates) { this[position] = !this[position] }
            .let { notifyDataSetChanged() }

        override fun getCount() = datas.size

        override fun getItem(position: Int): Any? = null

        override fun getItemId(position: Int) = 0L

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: BasePrefListDialog.ItemViewHolder
            if (convertView == null) {
                view = inflateView(R.layout.item_preset, parent)
                view.findViewById<View>(R.id.imageClose).visibility = View.GONE
                holder = BasePrefListDialog.ItemViewHolder(view)
                view.tag = holder
                holder.radioButton.setButtonDrawable(
                        ResourcesHelper.resolveAttrResourceId(
                                R.attr.pref_dialog_checkbox,
                                context
                        )
                )
            } else {
                view = convertView
                holder = view.tag as BasePrefListDialog.ItemViewHolder
            }
            holder.textView.text = datas[position]
            with(holder.radioButton) {
                // The listener is cleared before isChecked is set, so binding a recycled row does
                // not trigger a handler attached to it earlier.
                setOnCheckedChangeListener(null)
                isChecked = checkedStates[position]
            }
            return view
        }

        // Returns the same array the adapter mutates, not a copy.
        fun getCheckedStates() = checkedStates
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = CheckAdapter(
            activity!!,
            arguments!!.getBooleanArray(BasePrefListDialog.defPosKey)!!,
            arguments!!.getStringArray(BasePrefListDialog.datasKey)!!
        )

        listView.adapter = adapter
    }

    override val layoutResId: Int
        get() = R.layout.dialog_pref_multiple_list

    override fun onClick(view: View) {
        // Example: [false, false] fails anyChecked, the chain yields null and the toast is shown.
        // [false, true] passes: the listener gets that array and the dialog closes.
        adapter
            .let { anyChecked(it.getCheckedStates()) }
            .takeIf { it }
            ?.let {
                selectionListener?.invoke(
                    adapter.getCheckedStates(),
                    hasCheckBox && checkBox.isChecked
                )
                dismiss()
            } ?: run { ToastManager.showShortMessage(getString(R.string.error) + getString(R.string.error_select_atleast_one)) }
    }

    override fun onItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        // Rows only toggle; nothing is reported until onClick.
        adapter.toggle(position)
    }

    fun setSelectionListener(listener: ((BooleanArray, Boolean) -> Unit)?) {
        selectionListener = listener
    }

    interface Callback {
        fun onClickPref(pos: BooleanArray, z: Boolean)
    }

    companion object {
        private var checkboxValueKey = "checkbox_value"

        /**
         * True when at least one flag is set; false for an empty array.
         */
        fun anyChecked(array: BooleanArray) = array.any { it }
    }
}
