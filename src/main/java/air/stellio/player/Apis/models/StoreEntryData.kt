/*
 * Models one store entry parsed from JSON, makes it parcelable, and answers purchase and theme
 * questions about it. Purchase state lives in securePreferences under keys made of id plus
 * AbsMainActivity suffixes: clearPreferenceFlags resets them and isPurchased reads one. Theme
 * checks combine id, packageNames, the app's theme id and the "cur_theme_package_1" preference.
 * Equality and hashing use id alone.
 */
package air.stellio.player.Apis.models

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.getVersionCode
import air.stellio.player.Apis.extractThemeUrl
import air.stellio.player.App
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.securePreferences
import air.stellio.player.R
import air.stellio.player.Utils.AppPackageUtils

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

import java.io.File

class StoreEntryData(
    @field:Json(name = "name") val name: String,
    @field:Json(name = "id") val id: String,
    @field:Json(name = "package_names") val packageNames: List<String>,
    @field:Json(name = "category_id") val categoryId: String,
    @field:Json(name = "icon") val iconUrl: String,
    @field:Json(name = "badge_id") val badgeId: String?,
    @field:Json(name = "screenshots") val screenshots: LocalizedScreenshots,
    @field:Json(name = "promo") val promo: LocalizedUrl,
    @field:Json(name = "type") val type: String,
    @field:Json(name = "in_app_id") val inAppId: String?,
    @field:Json(name = "prices_from_site") val prices: List<Price>,
    @field:Json(name = "short_description") val shortDescription: String?,
    @field:Json(name = "full_description") val fullDescription: String?,
    @field:Json(name = "download_url") val downloadUrl: String?,
    @field:Json(name = "sale_in_app") val googlePrices: List<Price>
) : Parcelable {

    /**
     * Afterwards isPurchased is false, since its key now holds "no" rather than "ok"; the purchase
     * and free-expiration data are dropped entirely.
     */
    fun clearPreferenceFlags() {
        securePreferences.put("${id}${AbsMainActivity.keySuffix}", "no")
        securePreferences.put("${id}${AbsMainActivity.LAUNCHER_FREE}", "no")
        securePreferences.remove("${id}${AbsMainActivity.LAUNCHER_PURCHASE_DATA}")
        securePreferences.remove("${id}${AbsMainActivity.LAUNCHER_FREE_EXPIRATION_DATA}")
    }

    val themeFile: File
        get() = getThemeFile(id)

    /**
     * Entries with the same id are equal even if prices or other fields differ, so sets and maps
     * keep one per id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as StoreEntryData
        return id == other.id
    }

    override fun hashCode() = id.hashCode()

    /**
     * Only the id "classic" maps to R.style.ThemeBase; every other id maps to
     * R.style.Skin1_jfrost.
     */
    val themeStyle: Int
        get() {
            return when (id) {
                "classic" -> R.style.ThemeBase
                else -> R.style.Skin1_jfrost
            }
        }

    // Replaces everything before the first dot of the first package name with "ru"
    fun getRuPackageName(): String {
        // packageNames must be non-empty and its first name must contain a dot, since without one
        // endIndex stays -1 and substring(-1) throws. For "com.example.theme" the loop stops at
        // index 3, giving "ru.example.theme".
        val enPackageName = packageNames[0]
        var endIndex = -1
        for (i in enPackageName.indices) {
            val char = enPackageName[i]
            if (char == '.') {
                endIndex = i
                break
            }
        }
        return "ru" + enPackageName.substring(endIndex)
    }

    /**
     * && binds before ||, so with no package names the style must equal App.instance.themeId;
     * otherwise the last package name must equal the "cur_theme_package_1" preference.
     */
    val isCurrentTheme: Boolean
        get() =
            packageNames.isEmpty() && themeStyle == App.instance.themeId || packageNames.isNotEmpty() && packageNames.last() == App.pref.getString("cur_theme_package_1", null)

    /**
     * Only the exact value "ok" counts; a missing key or "no" gives false.
     */
    val isPurchased: Boolean
        get() = "ok" == securePreferences["$id${AbsMainActivity.keySuffix}"]

    /**
     * Order must match the Parcel constructor field by field; screenshots and promo go in as
     * nested Parcelables.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(id)
        dest.writeStringList(packageNames)
        dest.writeString(categoryId)
        dest.writeString(iconUrl)
        dest.writeString(badgeId)
        dest.writeParcelable(screenshots, flags)
        dest.writeParcelable(promo, flags)
        dest.writeString(type)
        dest.writeString(inAppId)
        dest.writeTypedList(prices)
        dest.writeString(shortDescription)
        dest.writeString(fullDescription)
        dest.writeString(downloadUrl)
        dest.writeTypedList(googlePrices)
    }

    override fun describeContents() = 0

    /**
     * Required values are asserted with !!, while a null Price list becomes an empty list.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createStringArrayList()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readParcelable<LocalizedScreenshots>(LocalizedScreenshots::class.java.classLoader)!!,
        parcel.readParcelable<LocalizedUrl>(LocalizedUrl::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.createTypedArrayList(Price.CREATOR) ?: emptyList(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(Price.CREATOR) ?: emptyList()
    )

    companion object StoreEntryDataCompanion {
        @JvmField
        val CREATOR: Parcelable.Creator<StoreEntryData> = object : Parcelable.Creator<StoreEntryData> {
            override fun createFromParcel(parcel: Parcel): StoreEntryData {
                return StoreEntryData(parcel)
            }

            override fun newArray(size: Int): Array<StoreEntryData?> {
                return arrayOfNulls(size)
            }
        }

        fun isThemeInstalled(packageNames: List<String>, themeId: String): Boolean {
            // True when there are no package names, any listed package is installed, or the theme
            // file for themeId exists.
            val packageInstalled = packageNames.isEmpty() || packageNames.any { AppPackageUtils.isInstalled(App.instance, it) }
            return packageInstalled || getThemeFile(themeId).exists()
        }

        // Extracts the theme URL for this app's version code and parses its build number; failures
        // propagate to the caller.
        @Throws(Exception::class)
        fun getThemeBuildVersion(json: String, themeId: String): Int {
            val url = json.extractThemeUrl(themeId, getVersionCode())
            // parseVersionCode runs twice, once for the log and once for the result.
            AppLogger.logDebug("getThemeBuildVersionFromJson url = $url, number = ${ThemeVersions.parseVersionCode(url)}")
            return ThemeVersions.parseVersionCode(url)
        }
    }
}
