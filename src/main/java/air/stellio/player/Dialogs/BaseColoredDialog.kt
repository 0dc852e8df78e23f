package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.R
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.ResourcesHelper

import android.content.Context
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView

abstract class BaseColoredDialog : AbsThemedDialog(), AbsMainActivity.ColorFilterListener {
    private var titleView: TextView? = null
    protected var rightButtonColored = false
        private set

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // context must be non-null here.
        rightButtonColored = ResourcesHelper.getBooleanFromAttr(R.attr.dialog_right_button_background_colored, context!!)
        if (isTitleColored) {
            titleView = view.findViewById<TextView>(R.id.textTitle)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Outside AbsMainActivity nothing pushes later changes, so the filter is applied once.
        // Inside, the listener receives updates and is removed in onDestroyView().
        if (activity !is AbsMainActivity) {
            onColorFilterChanged(createFilter(context!!))
        } else {
            absMainActivity.addColorFilterListener(this)
            onColorFilterChanged(AbsMainActivity.colorFilter)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (activity is AbsMainActivity) {
            absMainActivity.removeColorFilterListener(this)
        }
    }

    override fun onColorFilterChanged(filter: ColorFilter?) {
        // The title is tinted only when isTitleColored was set. The colour always comes from
        // AbsMainActivity.currentColor, whatever the filter.
        if (titleView != null) {
            titleView!!.setTextColor(AbsMainActivity.currentColor)
        }
    }

    companion object {

        /**
         * Prefers the activity's current filter. When it is null, builds a multiply filter from
         * the theme's average widget colour.
         */
        fun createFilter(context: Context): ColorFilter? {
            val instanceFilter = AbsMainActivity.colorFilter
            if (instanceFilter != null) {
                return instanceFilter
            } else {
                val colorValue =
                        ResourcesHelper.getColorValueFromAttr(R.attr.dialog_widget_average_color, context)
                return ColorUtils.createMultiplyFilter(colorValue)
            }
        }

    }
}
