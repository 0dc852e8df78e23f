/*
 * Helpers for the web view layer. They decode Base64 and decrypt the bytes in place with a key
 * from MainActivity, read or write a stream as UTF-8 text through Okio, and run script in a
 * WebView.
 */
package air.stellio.player.vk.api

import air.stellio.player.MainActivity
import android.os.Build
import android.util.Base64
import android.webkit.WebView
import java.io.InputStream
import java.io.OutputStream
import kotlin.experimental.xor
import okio.Okio

/**
 * The cipher changes decoded in place, so decoded then holds the plain bytes that are read as
 * UTF-8.
 */
inline fun decodeAndDecrypt(s: String): String {
    val decoded = Base64.decode(s, Base64.DEFAULT)
    val key = MainActivity.key
    rc4Crypt(key.toByteArray(Charsets.UTF_8), decoded)
    val result = String(decoded, Charsets.UTF_8)
    return result
}

// RC4 stream cipher, applied to data in place
inline fun rc4Crypt(key: ByteArray, data: ByteArray) {
    val keyLen = key.size
    val dataLen = data.size
    val S = ByteArray(256)
    var j = 0
    var i = 0
    while (i < 256) {
        S[i] = i.toByte()
        ++i
    }
    i = 0
    while (i < 256) {
        // S holds signed bytes, so these sums can go negative; masking with 0xFF brings each index
        // back into 0..255. The key must not be empty, since i % keyLen divides by its length.
        j = j + S[i] + key[i % keyLen] and 0xFF
        val s1 = S[i]
        S[i] = S[j]
        S[j] = s1
        i++
    }

    var i1 = 0
    var k = 0
    var k1 = 0
    // Each data byte is XORed with the next keystream byte, so running this again with the same
    // key restores the input.
    while (i1 < dataLen) {
        k++
        k = k and 0xFF
        k1 = k1 + S[k] and 0xFF
        val s2 = S[k]
        S[k] = S[k1]
        S[k1] = s2
        data[i1] = data[i1] xor S[S[k] + S[k1] and 0xFF]
        i1++
    }
}

inline fun InputStream.readTextFileAndClose(): String = Okio.buffer(Okio.source(this))
        .use { text ->
            text.readUtf8()
                    .also { text.close() }
        }

inline fun OutputStream.writeTextFileAndClose(s: String) {
    Okio.buffer(Okio.sink(this))
            .use { sink ->
                sink.writeAll(
                        Okio.buffer(
                                Okio.source(
                                        s.toByteArray(Charsets.UTF_8)
                                                .inputStream()
                                )
                        )
                )
                        .also {
                            sink.close()
                        }
            }
}

@Suppress("NOTHING_TO_INLINE")
inline fun WebView.loadJavascript(javascript: String?) {
    // Null or empty scripts are ignored. From KitKat on, evaluateJavascript runs the script; older
    // versions fall back to a javascript: URL.
    if (javascript == null || javascript.isEmpty()) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        evaluateJavascript(javascript, null)
    } else {
        loadUrl("javascript:$javascript")
    }
}
