/*
 * Extends LocalizedUrl with a page count and an optional small-image template, expanding them into
 * per-page URL lists. Both build methods pick a language from playerLang and langs, or
 * supportedLanguages when langs is null, then format the template with that language and a 1-based
 * index.
 */
package air.stellio.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import io.marketing.dialogs.DialogUtils

class LocalizedScreenshots(
    url: String,
    langs: List<String>?,
    @field:Json(name = "size") val size: Int,
    @field:Json(name = "small_url") val smallUrl: String?
) : LocalizedUrl(url, langs) {

    fun buildUrls(playerLang: String): List<String> {
        val lang = DialogUtils.selectLanguage(playerLang, langs ?: supportedLanguages)
        // The range 1..size gives one URL per index, so size 3 formats the template with indices
        // 1, 2 and 3; size 0 or less gives an empty list.
        return (1..size).map { String.format(url, lang, it) }
    }

    fun buildSmallUrls(playerLang: String): List<String> {
        // Without a small template the full-size URLs are returned instead.
        smallUrl ?: return buildUrls(playerLang)
        val lang = DialogUtils.selectLanguage(playerLang, langs ?: supportedLanguages)
        return (1..size).map { String.format(smallUrl, lang, it) }
    }

    /**
     * Parent fields go first, then size and smallUrl; the Parcel constructor reads them in this
     * same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(size)
        dest.writeString(smallUrl)
    }

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.createStringArrayList(),
        parcel.readInt(),
        parcel.readString()
    )

    companion object CREATOR : Parcelable.Creator<LocalizedScreenshots> {
        override fun createFromParcel(parcel: Parcel): LocalizedScreenshots {
            return LocalizedScreenshots(parcel)
        }

        override fun newArray(size: Int): Array<LocalizedScreenshots?> {
            return arrayOfNulls(size)
        }
    }
}
