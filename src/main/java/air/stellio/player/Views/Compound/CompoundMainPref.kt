/*
 * Acts as an expandable header for a settings section, with an icon, a title and an arrow. It
 * builds on CompoundExpandable and takes its title and icon from XML attributes. Theme flags
 * decide whether the accent color filter tints the background, the icon or the title. When
 * expanded, toggle and setColorFilter tint the arrow, icon and title. setColorFilter also passes
 * the filter to child rows that implement AbsMainActivity.ColorFilterListener.
 */
package air.stellio.player.Views.Compound

import air.stellio.player.AbsMainActivity
import air.stellio.player.R
import air.stellio.player.StyleableAttrs
import air.stellio.player.Utils.ResourcesHelper

import android.content.Context
import android.graphics.ColorFilter
import android.util.AttributeSet
import android.widget.LinearLayout

class CompoundMainPref @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : CompoundExpandable(context, attrs, defStyle) {

    /**
     * Holds the title color taken from the layout before any tinting, so collapsing can restore
     * it.
     */
    private val defaultTextColor: Int
    internal var attrFilterToText: Boolean
    private var iconColored: Boolean
    private val filterToBackground: Boolean

    override val layoutId: Int
        get() = R.layout.compound_main_pref

    init {
        setDividerPadding(ResourcesHelper.dpToPx(8))
        if (ResourcesHelper.getBooleanFromAttr(R.attr.pref_divider_inner_top, context))
            linearContainer.showDividers = linearContainer.showDividers or LinearLayout.SHOW_DIVIDER_BEGINNING
        context.obtainStyledAttributes(attrs, StyleableAttrs.SettingsMainAttrs, 0, 0).let {
            val title = it.getString(1)
            val icon = it.getResourceId(0, 0)
            it.recycle()
            if (icon != 0)
                imageIcon.setImageResource(icon)
            textTitle.text = title
        }
        defaultTextColor = textTitle.currentTextColor
        filterToBackground = ResourcesHelper.getBooleanFromAttr(R.attr.pref_filter_to_background, context)
        // Defaults to the opposite of filterToBackground when the theme does not set this
        // attribute.
        attrFilterToText = ResourcesHelper.getBooleanFromAttr(R.attr.pref_filter_to_text, context, !filterToBackground)
        iconColored = ResourcesHelper.getBooleanFromAttr(R.attr.pref_main_item_icon_colored, context)
    }

    /**
     * Runs after the parent has changed the expanded state, so isExpanded() here returns the new
     * state.
     */
    override fun toggle() {
        super.toggle()
        if (attrFilterToText) {
            if (isExpanded()) {
                imageArrow.colorFilter = AbsMainActivity.colorFilter
                imageIcon.colorFilter = AbsMainActivity.colorFilter
                textTitle.setTextColor(AbsMainActivity.currentColor)
            } else {
                imageArrow.colorFilter = null
                // When collapsed, the icon keeps the accent filter only if the theme marks icons
                // as colored.
                imageIcon.colorFilter = if (iconColored) AbsMainActivity.colorFilter else null
                textTitle
                        .setTextColor(defaultTextColor)
            }
        }
    }

    /**
     * Each target is tinted only when its own theme flag allows it. Every child in the container
     * that implements ColorFilterListener is told about the new filter.
     */
    override fun setColorFilter(filter: ColorFilter?) {
        if (filterToBackground)
            super.setColorFilter(filter)
        if (iconColored)
            imageIcon.colorFilter = filter
        if (attrFilterToText && isExpanded())
            setColorFilterExpanded(filter)
        val childCount = linearContainer.childCount
        for (i in 0 until childCount) {
            val child = linearContainer.getChildAt(i)
            if (child is AbsMainActivity.ColorFilterListener)
                child.onColorFilterChanged(filter)
        }
    }

    protected fun setColorFilterExpanded(filter: ColorFilter?) {
        imageArrow.colorFilter = filter
        imageIcon.colorFilter = filter
        // Uses the activity's current accent color rather than the filter to color the title.
        textTitle.setTextColor(AbsMainActivity.currentColor)
    }
}
