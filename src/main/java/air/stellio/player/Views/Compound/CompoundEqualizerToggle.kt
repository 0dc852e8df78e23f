/*
 * Draws a selectable equalizer effect button with an icon and a title over a theme background.
 * Selecting it can tint the background, depending on a theme flag. When the EqualizerActivity host
 * has refreshCover, selection also colors the title and icon with the current accent, and
 * deselection restores the original colors. Color filter changes reach the title and icon only
 * while the button is selected and coloring is enabled.
 */
package air.stellio.player.Views.Compound

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.EqualizerActivity
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.R
import air.stellio.player.StyleableAttrs
import air.stellio.player.Utils.ResourcesHelper

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class CompoundEqualizerToggle @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : FrameLayout(context, attrs, defStyle), AbsMainActivity.ColorFilterListener {

    private val iconView: ImageView
    private val titleView: TextView
    private val coloredBackground: Boolean
    private val defaultTextColors: ColorStateList?

    init {
        // This theme flag decides whether the background gets the active color filter when the
        // button is selected.
        coloredBackground = ResourcesHelper.getBooleanFromAttr(R.attr.equalizer_button_background_active_colored, context)

        setBackgroundResource(ResourcesHelper.resolveAttrResourceId(R.attr.equalizer_button_background, context))

        val a = context.obtainStyledAttributes(attrs, StyleableAttrs.CompoundEqualizerToggle, 0, 0)
        val text = a.getString(0)
        a.recycle()

        LayoutInflater.from(context).inflate(R.layout.compound_equalizer_toggle, this, true)
        iconView = findViewById(R.id.imageEffectToggle)
        titleView = findViewById(R.id.textEffectTitle)
        titleView.text = text
        if (context is EqualizerActivity) {
            // The original title colors are kept only when refreshCover is set. They are the
            // switch for text and icon coloring and the colors restored on deselection.
            defaultTextColors = if (context.refreshCover)
                titleView.textColors
            else null
        } else {
            defaultTextColors = null
            AppLogger.logInfo("WHAT THE FUCK, WHERE IS EqualizerActivity? for getting attrButtonActiveColored")
        }
    }

    override fun onColorFilterChanged(filter: ColorFilter?) {
        // While unselected, filter updates are ignored, because setSelected applies the current
        // filter whenever the button becomes selected.
        if (defaultTextColors != null && isSelected) {
            titleView.setTextColor(AbsMainActivity.currentColor)
            iconView.setColorFilter(filter)
        }
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        if (coloredBackground)
            // The background always exists here, because init sets it from the
            // equalizer_button_background theme attribute.
            background.setColorFilter(if (selected) AbsMainActivity.colorFilter else null)
        defaultTextColors?.also {
            if (selected) {
                titleView.setTextColor(AbsMainActivity.currentColor)
                iconView.setColorFilter(AbsMainActivity.colorFilter)
            } else {
                titleView.setTextColor(it)
                iconView.setColorFilter(null)
            }
        }
    }
}
