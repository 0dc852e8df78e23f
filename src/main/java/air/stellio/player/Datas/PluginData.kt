/*
 * Adds an enabled flag to the parcel form of PackageData. The flag is written as 1 or 0 after the
 * parent's fields and read back as true for any value above zero. Its own CREATOR makes
 * unparceling yield a PluginData.
 */
package air.stellio.player.Datas

import android.os.Parcel
import android.os.Parcelable

class PluginData : PackageData {
     private val enabled: Boolean

    constructor(`in`: Parcel) : super(`in`) {
        this.enabled = `in`.readInt() > 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(if (enabled) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PluginData> = object : Parcelable.Creator<PluginData> {
            override fun createFromParcel(`in`: Parcel): PluginData {
                return PluginData(`in`)
            }

            override fun newArray(size: Int): Array<PluginData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
