package io.marketing.dialogs

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Build

object DialogUtils {
    const val ONE_DAY: Long = 24 * 60 * 60 * 1000L

    /** The default period of a recurring action (PrefActions.runEvery). */
    fun defaultPeriod(): Long = ONE_DAY

    /** One day in milliseconds as an Int, for the Int cache times of the API helpers. */
    fun size(): Int = ONE_DAY.toInt()

    /**
     * The player's language when the list has it, else English when the list has it, else the
     * first language of the list.
     */
    fun selectLanguage(playerLang: String, langs: List<String>): String =
            langs.firstOrNull { AppUtils.isSameLanguage(playerLang, it) }
                    ?: langs.firstOrNull { AppUtils.isSameLanguage("en", it) }
                    ?: langs.firstOrNull() ?: playerLang

    /** Whole days since the first launch ("time_on_first_open"), 0 when it is not recorded. */
    fun getDaySinceFirstLaunch(pref: SharedPreferences): Int = AppUtils.getDaysFromInstall(pref, false)

    /** The device's languages, for example "ru-RU,en-US". */
    fun getLastUsedLocale(): String {
        val configuration = Resources.getSystem().configuration
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales.toLanguageTags()
        } else {
            @Suppress("DEPRECATION")
            configuration.locale.toLanguageTag()
        }
    }

    /** True while the device has a network connection, which dialogs and avatars need. */
    fun isEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /** False on the very first launch, before MarketingDialogManager.isFirstOpen recorded it. */
    fun isReadyToShow(pref: SharedPreferences): Boolean = pref.contains("time_on_first_open")
}
