/*
 * Parcelable description of a package, identified by playerUnlocker alone. equals and hashCode use
 * only that field, so two instances with equal playerUnlocker match whatever their other fields
 * hold. Fields can only be filled from a Parcel, in the order writeToParcel writes them. icon is
 * never parceled and is null after unparceling.
 */
package air.stellio.player.Datas

import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable

open class PackageData : Parcelable {
    private val playerUnlocker: String?
    private val displayName: String
    private val availability: Availability?
    private var icon: Drawable? = null
    private var packageVersion: String? = null

    constructor(`in`: Parcel) {
        this.playerUnlocker = `in`.readString()
        // A null display name in the parcel throws here.
        this.displayName = `in`.readString()!!
        val tmpAvailability = `in`.readInt()
        // -1 marks a null availability, and other values are ordinals. Reordering Availability
        // therefore changes what a written number reads back as.
        this.availability = if (tmpAvailability == -1) null else Availability.values()[tmpAvailability]
        this.packageVersion = `in`.readString()
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as PackageData?

        return if (playerUnlocker != null) playerUnlocker == that!!.playerUnlocker else that!!.playerUnlocker == null
    }

    override fun hashCode(): Int {
        return playerUnlocker?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "PackageData{" +
                "playerUnlocker='" + playerUnlocker + '\''.toString() +
                ", displayName='" + displayName + '\''.toString() +
                ", availability=" + availability +
                ", icon=" + icon +
                '}'.toString()
    }

    /**
     * The field order must match the Parcel constructor, and PluginData appends its own value
     * after these fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(playerUnlocker)
        dest.writeString(displayName)
        dest.writeInt(if (availability == null) -1 else availability.ordinal)
        dest.writeString(packageVersion)
    }

    override fun describeContents(): Int {
        return 0
    }

    enum class Availability {
        Missed,
        ShouldUpdate,
        Installed
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PackageData> = object : Parcelable.Creator<PackageData> {
            override fun createFromParcel(`in`: Parcel): PackageData {
                return PackageData(`in`)
            }

            override fun newArray(size: Int): Array<PackageData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
