/*
 * Holds a titled group of cover sources parsed from JSON and passes it through an Android Parcel.
 * writeToParcel and the Parcel constructor must agree on order: title first, then the typed
 * CoverSource list, read back through CoverSource.CREATOR.
 */
package air.stellio.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

class CoverGroup(
        @field:Json(name = "title") val title: String,
        @field:Json(name = "cover") val coverSources: List<CoverSource>
) : Parcelable {

    /**
     * True only when the title is non-empty and at least one source has a URL, so an empty
     * coverSources list gives false.
     */
    fun isValid() = coverSources.any { it.imageUrls.isNotEmpty() } && title.isNotEmpty()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeTypedList(coverSources)
    }

    override fun describeContents() = 0

    constructor (parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.createTypedArrayList(CoverSource.CREATOR)!!
    )

    companion object {
        @JvmField
        val CREATOR = CoverGroupCreator()
    }

    class CoverGroupCreator : Parcelable.Creator<CoverGroup> {
        override fun createFromParcel(parcel: Parcel): CoverGroup {
            return CoverGroup(parcel)
        }

        override fun newArray(size: Int): Array<CoverGroup?> {
            return arrayOfNulls(size)
        }
    }
}
