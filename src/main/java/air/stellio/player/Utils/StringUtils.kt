/*
 * Provides stateless string helpers: joining and parsing comma lists, splitting into fixed-size
 * chunks, hex output, counting characters and lenient int parsing.
 */
package air.stellio.player.Utils

import java.math.BigInteger
import kotlin.math.min

object StringUtils {

    /**
     * List to comma separated string
     * Example: [1, 1, 3] -> "1,1,3"
     */
    fun join(collection: Collection<*>?): String? {
        // A null or empty collection returns null, not an empty string.
        if (collection != null && !collection.isEmpty()) {
            val size = collection.size
            val sb = StringBuilder(size)
            for (o in collection) {
                sb.append(o)
                sb.append(",")
            }
            if (sb.length > 0) {
                sb.deleteCharAt(sb.length - 1)
            }
            return sb.toString()
        }
        return null
    }

    fun chunk(text: String, chunkSize: Int): Array<String> {
        val len = text.length
        // The chunk count is the rounded-up quotient and the last chunk can be shorter: "abcdefg"
        // with 3 gives "abc", "def", "g".
        return Array(Math.ceil(len.toDouble() / chunkSize).toInt()) {
            text.substring(it * chunkSize, min((it + 1) * chunkSize, len))
        }
    }

    fun parseIntList(string: String?): ArrayList<Int> = ArrayList<Int>().apply {
        // Trailing empty pieces are dropped, so "1,2," gives [1, 2]. A null input gives an empty
        // list; any other non-numeric piece throws NumberFormatException.
        string?.split(",".toRegex())
                ?.dropLastWhile { it.isEmpty() }
                ?.forEach { add(it.toInt()) }
    }

    /**
     * The field width is two digits per byte, so leading zero bytes survive: bytes 0x00, 0x0A give
     * "000A".
     */
    fun toHex(bytes: ByteArray): String = String.format("%0" + (bytes.size shl 1) + "X", BigInteger(1, bytes))

    fun countChar(s: String, ch: Char) = s.count { it == ch }

    /**
     * Any parse failure, including a blank string, returns defValue.
     */
    fun parseIntOrDefault(audio: String, defValue: Int): Int = try {
        audio.toInt()
    } catch (e: Exception) {
        defValue
    }

}
