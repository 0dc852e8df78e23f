/*
 * One price entry parsed from JSON, with an optional language, amount, currency, old price and an
 * integer sale value, made parcelable for Android.
 */
package air.stellio.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

class Price(
        @field:Json(name = "lang") val lang: String?,
        @field:Json(name = "amount") val amount: Double,
        @field:Json(name = "currency") val currency: String,
        @field:Json(name = "old_price") val oldPrice: Double,
        @field:Json(name = "sale") val sale: Int
) : Parcelable {
    /**
     * Field order must match the Parcel constructor below: lang, amount, currency, oldPrice, sale;
     * a mismatch would shift every later value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.lang)
        dest.writeDouble(this.amount)
        dest.writeString(this.currency)
        dest.writeDouble(this.oldPrice)
        dest.writeInt(this.sale)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Price> {
        override fun createFromParcel(parcel: Parcel): Price {
            return Price(parcel)
        }

        override fun newArray(size: Int): Array<Price?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * lang is read as nullable, while currency is asserted non-null with !!, matching the primary
     * constructor's types.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readDouble(),
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readInt())
}
