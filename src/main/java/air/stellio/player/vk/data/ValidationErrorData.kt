/*
 * Parcelable carrier for four validation error strings, rebuilt from a Parcel through CREATOR.
 */
package air.stellio.player.vk.data

import android.os.Parcel
import android.os.Parcelable

class ValidationErrorData protected constructor(parcel: Parcel) : Parcelable {
    /**
     * Fields are read in declaration order, and that order must match the write order in
     * writeToParcel.
     */
    private var field: String? = parcel.readString()
    private var message: String? = parcel.readString()
    private var hint: String? = parcel.readString()
    /**
     * code must not be null in the parcel; a null here makes !! throw NullPointerException.
     */
    private var code: String = parcel.readString()!!

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(field)
        dest.writeString(message)
        dest.writeString(hint)
        dest.writeString(code)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android's Parcelable lookup
         * expects it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ValidationErrorData> = object : Parcelable.Creator<ValidationErrorData> {
            override fun createFromParcel(source: Parcel): ValidationErrorData {
                return ValidationErrorData(source)
            }

            override fun newArray(size: Int): Array<ValidationErrorData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
