/*
 * Extensions that call the newer Android API when the device has it and otherwise fall back to the
 * older overload, plus a strict string-to-int parse.
 */
package air.stellio.player.Utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.widget.TextView
import java.util.regex.Pattern

@SuppressLint("NewApi")
fun Context.getColorCompat(colorId: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getColor(colorId)
        } else {
            resources.getColor(colorId)
        }

/**
 * Only digits, after trimming, are accepted, so " 42 " gives 42 while "-5" gives null. Digit
 * strings beyond Int range fail toInt and also give null.
 */
fun String.toIntOrNull(): Int? {
    val s = trim()
    val p = Pattern.compile("^\\d+$")
    val matcher = p.matcher(s)

    return if (matcher.matches()) {
        try { s.toInt() } catch (e: NumberFormatException) { null }
    } else {
        null
    }
}

fun TextView.setTextAppearanceCompat(context: Context, style: Int) =
        if (Build.VERSION.SDK_INT >= 23) {
            setTextAppearance(style)
        } else {
            setTextAppearance(context, style)
        }
