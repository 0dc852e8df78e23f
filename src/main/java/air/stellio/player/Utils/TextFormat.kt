/*
 * Holds top-level extensions that turn nullable tag strings, counts and durations into display
 * text, using ResourcesHelper strings for missing or unknown values.
 */
package air.stellio.player.Utils

import air.stellio.player.R
import android.content.res.Resources
import android.text.Html
import android.text.TextUtils
import java.text.DecimalFormat

fun String?.orResString(orRes: Int) = if (isNullOrEmpty()) ResourcesHelper.getString(orRes) else this

/**
 * Cuts to maxLength - 2 characters plus "..", so the result is exactly maxLength long ("abcdefgh"
 * with 6 gives "abcd.."); maxLength must be at least 2.
 */
fun String?.ellipsize(maxLength: Int): String? {
    if (isNullOrEmpty())
        return this
    if (this!!.length > maxLength) {
        return this.substring(0, maxLength - 2) + ".."
    }
    return this
}

/**
 * Null, empty or the literal "null" throw Resources.NotFoundException; otherwise HttpUrl.get
 * throws on a malformed url, and its result is discarded.
 */
fun String?.validateUrl() {
    if (this.isNullOrEmpty() || "null" == this) throw Resources.NotFoundException()
    okhttp3.HttpUrl.get(this)
}

/**
 * Also maps the exact, case-sensitive text "unknown album" to the resource string.
 */
fun String?.albumOrUnknown() = if (isNullOrEmpty() || "unknown album".equals(this)) ResourcesHelper.getString(R.string.unknown_album) else this

fun String?.artistOrUnknown() = this.orResString(R.string.unknown_artist)

fun String?.genreOrUnknown() = this.orResString(R.string.unknown_genre)

/**
 * Rounds to the nearest minute: more than 30 seconds round up, exactly 30 rounds down, and a carry
 * reaches the hours (3599 s gives 60 min, which becomes 1 h 0 min). Hours are omitted when zero;
 * minutes are always shown.
 */
fun formatDurationShort(durationSecond: Int): String {
    var hour = durationSecond / 3600
    var minute = durationSecond % 3600 / 60
    if (durationSecond % 60 > 30) minute++
    if (minute == 60) {
        hour++
        minute = 0
    }
    val sb = StringBuilder()
    if (hour > 0) sb.append(hour).append(" ")
            .append(ResourcesHelper.getString(R.string.time_hour_short)).append(" ")
    sb.append(minute).append(' ').append(ResourcesHelper.getString(R.string.time_minute_short))
    return sb.toString()
}


/**
 * True for null, empty or the literal "<unknown>".
 */
val String?.isUnknownTag: Boolean
    get() = TextUtils.isEmpty(this) || "<unknown>" == this

/**
 * A null value gives an empty string; otherwise the given DecimalFormat formats the number.
 */
fun Int?.formatWithDecimalFormat(decimalFormat: DecimalFormat = DecimalFormat()) = if (this == null) "" else decimalFormat.format(this)

/**
 * Parses the HTML into styled text, trims surrounding whitespace and returns plain text.
 */
fun String.decodeHtml() = Html.fromHtml(this).trim().toString()
