package air.stellio.player.Helpers

import android.text.TextPaint
import android.text.style.ClickableSpan

/**
 * Click span that toggles the color of text from normal color to [pressedColor] and back.
 *
 * @param normalColor The color of label in its normal state.
 * @param pressedColor The color of label while being clicked.
 */
abstract class ColorToggleSpan(private val normalColor: Int, private val pressedColor: Int) : ClickableSpan() {

    private var isPressed: Boolean = false

    /**
     * This only stores the flag. The color changes the next time updateDrawState runs, when the
     * text is redrawn.
     */
    fun setPressed(isSelected: Boolean) {
        this.isPressed = isSelected
    }

    override fun updateDrawState(ds: TextPaint) {
        // The underline is removed in both states.
        ds.isUnderlineText = false
        ds.color = if (isPressed) pressedColor else normalColor
    }

    companion object {
        interface TextStyle {
            fun getTextColor(): Int
            fun getLinkColor(): Int
            fun gotoAction(item: String)
        }
    }
}
