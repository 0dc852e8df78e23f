package io.marketing.dialogs

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUtils {

    /**
     * Whole days since "time_on_first_open". When it was never recorded, 0; with
     * storeIfMissing the current time is recorded then.
     */
    fun getDaysFromInstall(pref: SharedPreferences, storeIfMissing: Boolean): Int {
        val firstOpen = pref.getLong("time_on_first_open", 0)
        if (firstOpen == 0L) {
            if (storeIfMissing) {
                pref.edit().putLong("time_on_first_open", System.currentTimeMillis()).apply()
            }
            return 0
        }
        return ((System.currentTimeMillis() - firstOpen) / DialogUtils.ONE_DAY).toInt()
    }

    /** How many sessions the app has had ("session_num"). */
    fun getCount(pref: SharedPreferences): Int = pref.getInt("session_num", 0)

    /**
     * Blocking download of url into the stream openOutput gives; the stream is closed after.
     */
    fun downloadImage(url: String, client: OkHttpClient, openOutput: () -> OutputStream) {
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        response.use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code()} for $url")
            val body = it.body() ?: throw IOException("empty result")
            openOutput().use { out -> body.byteStream().copyTo(out) }
        }
    }

    /**
     * Reads a marketing link ("link") or dialog id ("dialog_id", a number or its text) from the
     * intent's extras. Null when the intent has neither; the id is 0 when absent.
     */
    fun parseIntent(intent: Intent?, pref: SharedPreferences): Pair<String?, Int>? {
        val extras = intent?.extras ?: return null
        val link = extras.getString("link")?.takeIf { it.isNotBlank() }
        val dialogId = when (val id = extras.get("dialog_id")) {
            is Int -> id
            is String -> id.toIntOrNull() ?: 0
            else -> 0
        }
        if (link == null && dialogId == 0) return null
        // A requested dialog is checked against a fresh list on the next check.
        if (dialogId != 0) pref.edit().remove("check_dialog_last_time").apply()
        return link to dialogId
    }

    /**
     * A view intent for the link; a bare package name opens its store page.
     */
    fun createLinkIntent(link: String): Intent {
        val uri = if (!link.contains(':') && !link.contains('/') && link.contains('.'))
            Uri.parse("market://details?id=$link")
        else
            Uri.parse(link)
        return Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** A dialog's repeat interval is given in days. */
    fun getIntervalMillis(interval: Int): Long = interval * DialogUtils.ONE_DAY

    fun getBuildVersion(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        return "${info.versionName} (${info.versionCode})"
    }

    /** "pt-BR" and "pt" are the same language; case is ignored. */
    fun isSameLanguage(first: String, second: String): Boolean =
            first.substringBefore('-').substringBefore('_').toLowerCase(Locale.ROOT) ==
                    second.substringBefore('-').substringBefore('_').toLowerCase(Locale.ROOT)
}
