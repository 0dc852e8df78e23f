/*
 * Holds a URL template and its supported languages, parsed from JSON and parcelable; it is open so
 * LocalizedScreenshots can add fields and parcel them after these.
 */
package air.stellio.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import io.marketing.dialogs.DialogUtils

open class LocalizedUrl(
    @field:Json(name = "url") val url: String,
    @field:Json(name = "langs") val langs: List<String>?
) : Parcelable {

    fun formatForLang(playerLang: String): String {
        val lang = DialogUtils.selectLanguage(playerLang, langs ?: supportedLanguages)
        // The chosen language fills the template's first format argument; with langs null the
        // choice uses supportedLanguages.
        return String.format(url, lang)
    }

    /**
     * langs may be null and is read back without an assertion, while url is asserted with !!.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeStringList(langs)
    }

    override fun describeContents() = 0

    constructor (parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.createStringArrayList()
    )

    companion object CREATOR : Parcelable.Creator<LocalizedUrl> {
        override fun createFromParcel(parcel: Parcel): LocalizedUrl {
            return LocalizedUrl(parcel)
        }

        override fun newArray(size: Int): Array<LocalizedUrl?> {
            return arrayOfNulls(size)
        }
    }
}
