/*
 * Pairs an integer source with its image URL list, parsed from JSON and made parcelable. The
 * Parcel constructor reads the int and then the string list, the order writeToParcel writes them,
 * and asserts the list non-null with !!.
 */
package air.stellio.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

class CoverSource(
        @field:Json(name = "source") val source: Int,
        @field:Json(name = "img") val imageUrls: List<String>
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(source)
        dest.writeStringList(imageUrls)
    }

    override fun describeContents() = 0

    constructor (parcel: Parcel) : this(
            parcel.readInt(),
            parcel.createStringArrayList()!!
    )

    companion object {
        @JvmField
        val CREATOR = CoverSourceCreator()
    }

    class CoverSourceCreator : Parcelable.Creator<CoverSource> {
        override fun createFromParcel(parcel: Parcel): CoverSource {
            return CoverSource(parcel)
        }

        override fun newArray(size: Int): Array<CoverSource?> {
            return arrayOfNulls(size)
        }
    }
}
