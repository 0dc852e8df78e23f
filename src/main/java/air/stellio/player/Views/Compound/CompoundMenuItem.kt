/*
 * Shows one menu row with an icon and a title, styled from XML attributes and theme attributes. An
 * unselected row is dimmed to a theme fraction, and a selected row is shown at full opacity.
 * Callers can change the title, tint the icon, and set or reset the title color.
 */
package air.stellio.player.Views.Compound

import air.stellio.player.R
import air.stellio.player.StyleableAttrs
import air.stellio.player.Utils.ResourcesHelper

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class CompoundMenuItem(context: Context, attrs: AttributeSet) : LinearLayout(context,
        attrs) {
    private val titleView: TextView
    private val iconView: ImageView
    private val startAlpha: Float
    /**
     * Saved after the attribute color is applied. Resetting therefore goes back to that color, or
     * to the layout's own color when the attribute is unset.
     */
    private val defaultTextColors: ColorStateList

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(ResourcesHelper.resolveAttrResourceId(R.attr.menu_inner_item_background, context))
        val typedArray = context
                .obtainStyledAttributes(attrs, StyleableAttrs.MenuAttrs, 0, 0)
        val title = typedArray.getString(2)
        val drawableId = typedArray.getResourceId(0, 0)
        val textColor = typedArray.getColorStateList(1)
        typedArray.recycle()
        val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(ResourcesHelper.resolveAttrResourceId(R.attr.layout_menu_item, context), this, true)
        titleView = findViewById(R.id.textItemMenu)
        if (textColor != null) {
            titleView.setTextColor(textColor)
        }
        defaultTextColors = titleView.textColors
        titleView.text = title
        iconView = findViewById(R.id.imageItemMenu)
        iconView.setImageResource(drawableId)
        // Starts dimmed, because a new row is not selected.
        startAlpha = ResourcesHelper.getFractionFromAttr(R.attr.menu_item_start_alpha, context)
        setItemsAlpha(startAlpha)
    }

    private fun setItemsAlpha(alpha: Float) {
        titleView.alpha = alpha
        iconView.alpha = alpha
    }

    /**
     * Runs when the selected state is passed down to this row, so the title and icon brighten or
     * dim with the selection.
     */
    override fun dispatchSetSelected(isSelected: Boolean) {
        super.dispatchSetSelected(isSelected)
        setItemsAlpha(if (isSelected) 1f else startAlpha)
    }

    fun setImageItemColor(color: ColorFilter?) {
        iconView.colorFilter = color
    }

    fun setTitle(text: String) {
        titleView.text = text
    }

    /**
     * A null color resets the title to the saved default color list.
     */
    fun setTitleItemColor(color: Int?) {
        color?.let { titleView.setTextColor(it) } ?: titleView.setTextColor(defaultTextColors)
    }
}
