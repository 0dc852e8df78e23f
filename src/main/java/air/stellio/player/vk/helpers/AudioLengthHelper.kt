package air.stellio.player.vk.helpers

import java.net.HttpURLConnection
import java.net.URL

/**
 * Bitrates worked out from a track's length and its file's size, and the size of a remote file.
 */
object AudioLengthHelper {

    /**
     * The bitrate in kbit/s of a file of bytes that plays for seconds; 0 when either is unknown.
     */
    fun estimateBitrate(seconds: Int, bytes: Long): Long =
        if (seconds <= 0 || bytes <= 0) 0 else bytes * 8 / seconds / 1000

    /**
     * The size in bytes of the file at url, from the server's answer to a HEAD request; 0 when it
     * gives none.
     */
    fun lengthOf(url: String): Long {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "HEAD"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            return connection.contentLengthLong.coerceAtLeast(0)
        } finally {
            connection.disconnect()
        }
    }
}
