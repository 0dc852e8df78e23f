/*
 * Extension functions that turn ranges of a string into clickable ColorToggleSpan links, taking
 * their colors and click action from a TextStyle.
 */
package air.stellio.player.Helpers

import air.stellio.player.Helpers.ColorToggleSpan.Companion.TextStyle
import android.text.SpannableString
import android.text.Spanned
import android.view.View

fun SpannableString.formatGotoLink(start: Int, end: Int, listener: TextStyle) = apply {
    // The text is captured once, so a click passes that substring. For example, range 6 to 12 of
    // "Go to Artist" passes "Artist".
    val substring = subSequence(start, end).toString()
    setSpan(
        object : ColorToggleSpan(listener.getTextColor(), listener.getLinkColor()) {
            override fun onClick(widget: View) = listener.gotoAction(substring)
        },
        start,
        end,
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
    )
}

fun String.formatGotoLink(onLinkClickListener: TextStyle, indexList: List<Pair<Int, Int>>): CharSequence =
    SpannableString(this).apply {
        // Each (start, end) pair gets its own span, and end is exclusive.
        indexList.forEach { (start, end) ->
            formatGotoLink(start, end, onLinkClickListener)
        }
    }

/**
 * Makes the whole string one link.
 */
fun String.formatGotoLink(listener: TextStyle) =
    SpannableString(this).formatGotoLink(0, length, listener)
