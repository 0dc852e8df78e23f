/*
 * Helpers for store themes: they format and pick prices, map store prices onto billing prices, and
 * read theme build numbers. The build number comes from the installed package or from a saved
 * preference. Theme files are kept under a "themes" folder in app storage.
 */
package air.stellio.player.Apis.models

import air.stellio.player.App
import air.stellio.player.Fragments.PrefFragment
import android.content.pm.PackageManager
import java.io.File
import java.text.DecimalFormat
import org.solovyev.android.checkout.Sku

val supportedLanguages = arrayListOf("en", "ru")

val Price.displayPrice: String
    get() = formatPrice(amount)

val Price.displayOldPrice: String
    get() = formatPrice(oldPrice)

private fun Price.formatPrice(d: Double): String {
    return DecimalFormat("0.##").format(d) + " " + currency.toUpperCase()
}

fun List<Price>.priceByLanguage(
    lang: String = PrefFragment.getLanguage()
): Price {
    // The match order is the language itself, then "en", then the last entry. For example, with
    // "de" and entries ru and en, the en entry is chosen; an empty list makes last() throw.
    return this.firstOrNull { it.lang.equals(lang, ignoreCase = true) } ?: this.firstOrNull { it.lang.equals("en", ignoreCase = true) } ?: this.last()
}

fun Sku.Price.getPriceAndAddSaleIfNeed(prices: List<Price>? = null): Price {
    // The billing amount is in millionths, so 1990000 becomes 1.99.
    val priceInCurrency = (amount / 1000000.0).toDouble()
    // A model price matches only on the same currency and an exactly equal amount; otherwise the
    // sale fields default to zero.
    val modelPrice = prices?.firstOrNull { it.currency.equals(currency, true) && priceInCurrency == it.amount }
    val oldPrice = modelPrice?.oldPrice ?: 0.0
    val sale = modelPrice?.sale ?: 0
    return Price("", priceInCurrency, currency, oldPrice, sale)
}

fun getThemeVersionCode(themePackage: String): Int {
    return try {
        // If the theme package is not installed, the build number saved under the package name's
        // last segment is used.
        App.instance.packageManager.getPackageInfo(themePackage, 0).versionCode
    } catch (ex: PackageManager.NameNotFoundException) {
        getBuildNumber(themePackage.substringAfterLast('.'))
    }
}

/**
 * For example, "theme-dark-b12.stellio" gives "b12.stellio", then "b12", then 12; fewer than three
 * parts throws.
 */
fun String.getThemeBuildVersionFromName(): Int {
    // third "-"-separated part, cut at the first '.' and without a leading 'b'
    return split("-")[2].run {
        val versionPoint = indexOf('.')
        if (versionPoint > 0) substring(0, versionPoint) else this
    }.run {
        if (this[0] == 'b') substring(1) else this
    }.toInt()
}

fun getBuildNumber(name: String) = App.pref.getInt("build_number_theme_${name.toLowerCase()}", 0)

fun setBuildNumber(name: String, number: Int) =
    App.pref.edit().putInt("build_number_theme_${name.toLowerCase()}", number).apply()

fun getThemeFile(id: String) = File(App.instance.filesDir, "themes").run {
    // Creates the themes folder first, so the returned file's parent exists.
    this.mkdirs()
    File(this, "$id.stellio")
}

fun getThemeCacheFile(name: String) = File(App.instance.cacheDir, "$name.temp")

/**
 * Build numbers of theme versions: a version is named by its download URL, whose file name reads
 * like "theme-dark-b12.stellio".
 */
object ThemeVersions {
    /** 0 when there is no version. */
    fun parseVersionCode(versionUrl: String?): Int =
        versionUrl?.substringAfterLast('/')?.getThemeBuildVersionFromName() ?: 0

    fun getInstalledVersionCode(themeId: String): Int =
        getThemeVersionCode("io.stellio.player.skin.${themeId.toLowerCase()}")
}
