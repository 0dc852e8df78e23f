/*
 * Null-aware equality, and underlining of a whole text with a span.
 */
package air.stellio.player.Utils

import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan

object TextStyleUtils {
    /**
     * Two nulls are equal; otherwise strA's equals decides.
     */
    fun equalsNullSafe(strA: Any?, strB: Any?): Boolean =
        if (strA == null) strB == null else strA == strB

    fun underline(text: CharSequence): CharSequence =
        SpannableString(text).apply {
            setSpan(UnderlineSpan(), 0, text.length, Spanned.SPAN_COMPOSING)
        }
}
