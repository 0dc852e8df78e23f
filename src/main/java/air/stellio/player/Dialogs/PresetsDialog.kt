/*
 * Shows the presets from component.getPresets() as a single-choice list, starting at the position
 * passed to newInstance. Tapping a row marks it, reports it through the PresetActionListener and
 * closes the dialog. Presets that are not standard get a close icon. Tapping it removes the preset
 * from the adapter's list and shifts or clears the selected index, telling the listener what
 * happened. When the theme asks for coloured radio buttons, the adapter collects their
 * checked-state drawables while inflating rows. Later colour-filter changes are pushed to those
 * drawables.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.Adapters.InflatingBaseAdapter
import air.stellio.player.Datas.PresetData
import air.stellio.player.Helpers.component
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import android.content.Context
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView

class PresetsDialog : BaseColoredDialog(), AdapterView.OnItemClickListener {

    override val layoutResId: Int get() = R.layout.dialog_list

    /**
     * Row to highlight and scroll to; -1 means no row is selected.
     */
    private var selectedPosition: Int = 0
    private var listView: ListView? = null
    private var adapter: PresetAdapter? = null

    private var listener: PresetActionListener? = null

    fun setListener(listener: PresetActionListener) {
        this.listener = listener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (selectedPosition != -1) {
            // listView is assigned in onViewCreated, which runs before onActivityCreated, so the
            // double-bang holds here.
            listView!!.setSelection(selectedPosition)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectedPosition = arguments!!.getInt(POSITION_KEY)
    }

    override fun onItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        val adapter = this.adapter!!
        adapter.setSelectedIndex(position)
        // The preset is read and reported before the dialog closes; state-loss dismissal avoids an
        // exception if the host has already saved its state.
        val preset = adapter.items[position]
        listener?.onPresetSelected(preset, position)
        dismissAllowingStateLoss()
    }

    /**
     * Created once per inflated row and stored in the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private class ViewHolder(root: View) {
        val radioButton: RadioButton = root.findViewById(R.id.radioPreset)
        val textView: TextView = root.findViewById(R.id.textItem)
        val closeButton: ImageView = root.findViewById(R.id.imageClose)
    }

    private inner class PresetAdapter(
        context: Context,
        val items: ArrayList<PresetData>,
        private var selectedIndex: Int
    ) : InflatingBaseAdapter(context), View.OnClickListener {

        /**
         * Resolved once from the theme and turned into a fresh drawable each time the selected row
         * is bound.
         */
        private val selectedBackground: Int =
            ResourcesHelper.resolveAttrResourceId(
                R.attr.dialog_list_selected_background,
                context
            )
        private val isColored: Boolean = ResourcesHelper.getBooleanFromAttr(
            R.attr.dialog_list_selected_colored,
            context
        )
        /**
         * Stays null unless the theme enables coloured radio buttons; otherwise it gains one entry
         * per newly inflated row, not per bind.
         */
        private var checkedDrawables: MutableList<Drawable>? = null

        init {
            if (ResourcesHelper.getBooleanFromAttr(
                    R.attr.dialog_radio_button_selected_colored,
                    context
                )
            ) {
                this.checkedDrawables = ArrayList()
            }
        }

        override fun getCount(): Int {
            return items.size
        }


        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val viewHolder: ViewHolder
            val ret: View
            val item = items[position]
            if (convertView == null) {
                ret = inflateView(R.layout.item_preset, parent)
                viewHolder = ViewHolder(ret)
                val button =
                    ResourcesHelper.getDrawableFromAttr(
                        R.attr.dialog_radio_button,
                        context
                    )
                viewHolder.radioButton.setButtonDrawable(button)
                val checkedDrawables = this.checkedDrawables
                // Only the layer with id android.R.id.content is tinted and remembered, so
                // applyColorFilter can retint it later; buttons that are not LayerDrawables are
                // left as they are.
                if (checkedDrawables != null && button is LayerDrawable) {
                    val checkedDrawable = button.findDrawableByLayerId(android.R.id.content)
                    checkedDrawable.colorFilter = AbsMainActivity.colorFilter
                    checkedDrawables.add(checkedDrawable)
                }
                ret.tag = viewHolder
            } else {
                ret = convertView
                viewHolder = convertView.tag as ViewHolder
            }
            viewHolder.textView.text = item.name

            // Every visual state is set on both branches because recycled rows keep whatever state
            // they had before.
            if (position == selectedIndex) {
                val drawable = context.resources.getDrawable(selectedBackground)
                if (isColored) {
                    drawable.colorFilter = AbsMainActivity.colorFilter
                }
                ret.background = drawable
                viewHolder.radioButton.isChecked = true
                ret.isActivated = true
                viewHolder.closeButton.isActivated = true
            } else {
                ret.background = null
                viewHolder.radioButton.isChecked = false
                ret.isActivated = false
                viewHolder.closeButton.isActivated = false
            }

            // Standard presets cannot be deleted, so they have no close icon; others carry their
            // position in the icon's tag for onClick.
            if (item.isStandart) {
                viewHolder.closeButton.visibility = View.GONE
            } else {
                viewHolder.closeButton.visibility = View.VISIBLE
                viewHolder.closeButton.alpha = .5f
                viewHolder.closeButton.tag = position
                viewHolder.closeButton.setOnClickListener(this)
            }
            return ret
        }

        fun setSelectedIndex(position: Int) {
            selectedIndex = position
            notifyDataSetChanged()
        }

        override fun onClick(v: View) {
            // Keeps selectedIndex on the same preset after the removal: with selection 3, deleting
            // 1 makes it 2 (and reports 2), deleting 3 makes it -1 and clears, and deleting 5
            // leaves it unchanged.
            val position = v.tag as Int
            if (position < selectedIndex) {
                selectedIndex -= 1
                listener?.onSelectedIndexChanged(selectedIndex)
            } else if (position == selectedIndex) {
                selectedIndex = -1
                listener?.onSelectionCleared()
            }

            // The name is reported before removal and must be non-null; the removal changes the
            // list object that getPresets returned.
            listener?.onPresetDeleted(items[position].name!!)
            items.removeAt(position)

            notifyDataSetChanged()
        }

        fun applyColorFilter(filter: ColorFilter?) {
            // Only affects drawables collected during inflation; it does nothing when coloured
            // radio buttons are off.
            val checkedDrawables = this.checkedDrawables
            checkedDrawables?.forEach { it.colorFilter = filter }
        }

    }

    companion object FACTORY {
        private const val POSITION_KEY = "pos"
        fun newInstance(position: Int): PresetsDialog {
            return PresetsDialog().apply {
                arguments = Bundle().apply {
                    putInt(POSITION_KEY, position)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.textTitle).setText(R.string.presets)
        listView = view.findViewById(R.id.listView)
        val presets = component.getPresets()
        // selectedPosition becomes the adapter's initial selectedIndex, so the highlighted row and
        // the scroll position agree.
        adapter = PresetAdapter(activity!!, presets, selectedPosition)
        listView!!.adapter = adapter
        listView!!.onItemClickListener = this
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        // Adapter is null before onViewCreated, so early filter changes are skipped.
        adapter?.applyColorFilter(colorFilter)
    }

    interface PresetActionListener {
        fun onPresetSelected(data: PresetData, position: Int)
        fun onPresetDeleted(name: String)
        fun onSelectedIndexChanged(index: Int)
        fun onSelectionCleared()
    }
}
