/*
 * Lists the playback loop modes and sets PlayingService.loop to the tapped one before dismissing.
 * The rows come from the fixed loopItems list in the companion, which LoopAdapter and onItemClick
 * both index by position, so list order decides which mode a row selects. When
 * Loop.isPlayingLoopable is false, the "next" modes are dimmed and not clickable, and an
 * explanatory line is added to the dialog. A color filter change triggers a rebind, in which
 * getView reapplies AbsMainActivity.colorFilter to icons and the selected row.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.R
import air.stellio.player.Adapters.AbsListDataAdapter
import air.stellio.player.Datas.enums.Loop
import air.stellio.player.Datas.x.LoopConfig
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.vk.fragments.GroupsVkFragment

import android.content.Context
import android.graphics.ColorFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

class LoopDialog : BaseColoredDialog(), AdapterView.OnItemClickListener {

    private var adapter: LoopAdapter? = null

    override val fixedWidth: Int
        get() = resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    override val layoutResId: Int
        get() = R.layout.dialog_list

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once when the view is created; the list is not rebuilt if this changes while the
        // dialog is open.
        val isNext = Loop.isPlayingLoopable
        val listView = view.findViewById<ListView>(R.id.listView)
        adapter = LoopDialog.LoopAdapter(activity!!, isNext)
        listView.adapter = adapter
        listView.onItemClickListener = this
        listView.setPadding(0, ResourcesHelper.dpToPx(8), 0, 0)
        val root = view.findViewById<ViewGroup>(R.id.root)
        root.setPadding(0, 0, 0, ResourcesHelper.dpToPx(12))
        val title = view.findViewById<TextView>(R.id.textTitle)
        title.setText(R.string.loop_dialog_title)

        if (!isNext) {
            // explains why the "next" loop modes are disabled
            val textView = TextView(activity)
            textView.setTextColor(ResourcesHelper.getColorValueFromAttr(R.attr.dialog_text_secondary_color_active, activity!!))
            textView.setText(R.string.loop_dialog_next_unavailable)
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            val padding = ResourcesHelper.dpToPx(16)
            textView.setPadding(padding, ResourcesHelper.dpToPx(10), padding, ResourcesHelper.dpToPx(5))

            // Inserted as child index 2 of root, so root needs at least two children already, or
            // addView throws.
            root.addView(textView, 2, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // position indexes loopItems directly because the adapter was built from the same list
        // object. Disabled rows report no clicks since isEnabled is false for them.
        PlayingService.loop = LoopDialogFactory.loopItems[position].loop
        dismiss()
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        adapter?.notifyDataSetChanged()
    }

    /**
     * allItemsEnabled carries the isNext flag. The three theme values are read once per adapter,
     * so a theme change needs a new adapter.
     */
    private class LoopAdapter(context: Context, private val allItemsEnabled: Boolean) : AbsListDataAdapter<LoopConfig>(context, LoopDialogFactory.getItems()) {
        private val selectedBackground: Int = ResourcesHelper.resolveAttrResourceId(R.attr.dialog_list_selected_background, context)
        private val selectedColored: Boolean = ResourcesHelper.getBooleanFromAttr(R.attr.dialog_list_selected_colored, context)
        private val iconColored: Boolean = ResourcesHelper.getBooleanFromAttr(R.attr.dialog_loop_image_icon_colored, context)

        override fun isEnabled(position: Int): Boolean {
            // Enabling goes by position while getView dims by isNextMode. The next modes must stay
            // last in loopItems, and Loop.loopCount must match the index of the first of
            // them (NextStop is at 3).
            return allItemsEnabled || position < Loop.loopCount
        }

        /**
         * Returning false makes the ListView ask isEnabled for each row instead of treating all
         * rows as clickable.
         */
        override fun areAllItemsEnabled(): Boolean {
            return allItemsEnabled
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: GroupsVkFragment.GroupViewHolder
            if (view == null) {
                view = inflateView(R.layout.item_loop, parent)
                holder = GroupsVkFragment.GroupViewHolder(view!!)
            } else {
                // Assumes every recycled view's tag holds a GroupViewHolder.
                holder = view.tag as GroupsVkFragment.GroupViewHolder
            }
            val item = getItemAt(position)
            // Example: with isNext false, the NextStop and NextList rows are disabled, while No,
            // List and Track are not.
            val disabled = item.loop.isNextMode && !allItemsEnabled
            val currentLoop = item.loop == PlayingService.loop


            // The Loop.No icon is never tinted; every other icon is tinted only when the theme
            // enables icon coloring.
            if (iconColored && item.loop != Loop.No) {
                holder.icon.setColorFilter(AbsMainActivity.colorFilter)
            } else {
                holder.icon.clearColorFilter()
            }

            val alpha: Float
            // The current mode always shows at full opacity with the selected background, even
            // when it is a disabled next mode, e.g. NextList while isNext is false.
            if (currentLoop) {
                val drawable = context.resources.getDrawable(selectedBackground)
                if (selectedColored)
                    drawable.setColorFilter(AbsMainActivity.colorFilter)
                alpha = 1.0f
                view!!.setBackgroundDrawable(drawable)
                view.isActivated = true
            } else {
                if (disabled)
                    // Non-current disabled rows are drawn at dimmedAlpha (0.6) and enabled ones at
                    // 1.0.
                    alpha = LoopDialogFactory.dimmedAlpha
                else
                    alpha = 1.0f
                view!!.setBackgroundDrawable(null)
                view.isActivated = false
            }
            view!!.alpha = alpha
            // item.position is resolved as a theme attribute to the icon, item.count is set as the
            // title string resource, and item.limit as the subtitle string resource.
            holder.icon.setImageResource(ResourcesHelper.resolveAttrResourceId(item.position, context))
            holder.title.setText(item.count)
            // A limit of 0 means no subtitle, so the view is hidden and cleared; in loopItems only
            // NextStop and NextList carry one.
            if (item.limit == 0) {
                holder.subTitle.visibility = View.GONE
                holder.subTitle.text = null
            } else {
                holder.subTitle.setText(item.limit)
                holder.subTitle.visibility = View.VISIBLE
            }
            return view
        }
    }

    companion object LoopDialogFactory {
        private var dimmedAlpha = 0.6f
        /**
         * Row order here is the position order used by isEnabled, getView and onItemClick.
         */
        private val loopItems = arrayListOf<LoopConfig>(
                LoopConfig(Loop.No, R.attr.dialog_loop_1, R.string.loop_1_title, 0),
                LoopConfig(Loop.List, R.attr.dialog_loop_2, R.string.loop_2_title, 0),
                LoopConfig(Loop.Track, R.attr.dialog_loop_3, R.string.loop_3_title, 0),
                LoopConfig(Loop.NextStop, R.attr.dialog_loop_4, R.string.loop_4_title, R.string.loop_4_subtitle),
                LoopConfig(Loop.NextList, R.attr.dialog_loop_5, R.string.loop_5_title, R.string.loop_5_subtitle))

        /**
         * Returns the shared list itself, not a copy, so the adapter and onItemClick see the same
         * items at the same positions.
         */
        fun getItems(): ArrayList<LoopConfig> {
            return loopItems
        }
    }
}
