/*
 * Carries a coupon's ten fields through a Parcel. writeToParcel writes them in a fixed order, and
 * CREATOR rebuilds the coupon through the private constructor, which reads them back in that same
 * order. Dates become epoch milliseconds, and readDate turns -1 back into null.
 */
package com.jalvezo.freeluna.data

import android.os.Parcel
import android.os.Parcelable

import it.near.sdk.reactions.couponplugin.model.ImageSet

import java.util.Date

/**
 * The app's coupon, made from the SDK's one by CouponsDataSource. It travels as an Intent extra, so
 * every field goes through the Parcel; a missing date is written as -1.
 */
class Coupon(val name: String?,
             val description: String?,
             val value: String?,
             val expiresAtDate: Date?,
             val redeemableFromDate: Date?,
             val icon: ImageSet?,
             val serial: String?,
             val redeemedAtDate: Date?,
             val recipeId: String?,
             val claimedAtDate: Date?) : Parcelable {

    /**
     * The read order must match writeToParcel field for field; swapping two reads would shift
     * every later value into the wrong field.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            readDate(parcel),
            readDate(parcel),
            parcel.readParcelable(ImageSet::class.java.classLoader),
            parcel.readString(),
            readDate(parcel),
            parcel.readString(),
            readDate(parcel))

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(description)
        dest.writeString(value)
        // A date 1,000 ms after the epoch is written as 1000 and read back as that Date; a null
        // date goes out as -1.
        dest.writeLong(expiresAtDate?.time ?: -1)
        dest.writeLong(redeemableFromDate?.time ?: -1)
        dest.writeParcelable(icon, flags)
        dest.writeString(serial)
        dest.writeLong(redeemedAtDate?.time ?: -1)
        dest.writeString(recipeId)
        dest.writeLong(claimedAtDate?.time ?: -1)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Coupon> {
        private fun readDate(parcel: Parcel): Date? {
            val time = parcel.readLong()
            return if (time == -1L) null else Date(time)
        }

        override fun createFromParcel(parcel: Parcel): Coupon = Coupon(parcel)

        /**
         * Gives an array of nulls for the platform to fill.
         */
        override fun newArray(size: Int): Array<Coupon?> = arrayOfNulls(size)
    }
}
