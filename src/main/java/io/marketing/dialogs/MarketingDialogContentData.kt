/*
 * Holds one language's text, image and button for a marketing dialog. It is built either from a
 * JSON object or from a Parcel, so Android components can pass it along. Both constructors fill
 * the same six string fields. writeToParcel writes those fields in the order the Parcel
 * constructor reads them back, and CREATOR is the hook Android uses to rebuild instances.
 */
package io.marketing.dialogs

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

class MarketingDialogContentData : Parcelable {
    val lang: String
    val title: String
    val image: String
    val text: String
    val buttonText: String
    val buttonUrl: String

    /**
     * lang comes from the caller, not from the JSON. title, img, text and button_text are
     * required, and getString throws JSONException when one is missing. button_url is optional
     * because optString returns a default instead of throwing.
     */
    constructor(o: JSONObject, lang: String) {
        this.lang = lang
        this.title = o.getString("title")
        this.image = o.getString("img")
        this.text = o.getString("text")
        this.buttonText = o.getString("button_text")
        this.buttonUrl = o.optString("button_url")
    }

    /**
     * Reads must follow writeToParcel's order exactly, or the values land in the wrong fields. The
     * !! throws if a null string is read.
     */
    protected constructor(`in`: Parcel) {
        this.lang = `in`.readString()!!
        this.title = `in`.readString()!!
        this.image = `in`.readString()!!
        this.text = `in`.readString()!!
        this.buttonText = `in`.readString()!!
        this.buttonUrl = `in`.readString()!!
    }

    /**
     * Labels image, buttonText and buttonUrl with their JSON key names.
     */
    override fun toString(): String {
        return "MarketingDialogContentData{" +
                "lang='" + lang + '\'' +
                ", title='" + title + '\'' +
                ", img='" + image + '\'' +
                ", text='" + text + '\'' +
                ", button_text='" + buttonText + '\'' +
                ", button_url='" + buttonUrl + '\'' +
                '}'
    }

    /**
     * flags is not used; each field is written as a plain string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.lang)
        dest.writeString(this.title)
        dest.writeString(this.image)
        dest.writeString(this.text)
        dest.writeString(this.buttonText)
        dest.writeString(this.buttonUrl)
    }

    /**
     * Zero signals that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<MarketingDialogContentData> = object : Parcelable.Creator<MarketingDialogContentData> {
            override fun createFromParcel(source: Parcel): MarketingDialogContentData {
                return MarketingDialogContentData(source)
            }

            // Returns an array of nulls that the caller fills in.
            override fun newArray(size: Int): Array<MarketingDialogContentData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
