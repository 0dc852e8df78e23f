package air.stellio.player.Utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {
    /**
     * A time in milliseconds written with a SimpleDateFormat pattern in the device's locale, e.g.
     * "dd.MM.yyyy".
     */
    fun format(timestamp: Long, pattern: String): String =
            SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))
}
