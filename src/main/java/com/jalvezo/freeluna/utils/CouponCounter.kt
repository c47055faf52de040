package com.jalvezo.freeluna.utils

import android.content.Context
import android.content.SharedPreferences

import com.jalvezo.freeluna.FreeLuna

/**
 * The unread-coupon count behind the coupons tab's badge, kept in the app's preferences. Before
 * the application has started there are no preferences: the count reads 0 and changes are lost.
 */
object CouponCounter {

    private const val KEY_COUPON_COUNT = "coupon_count"

    private fun preferences(): SharedPreferences? =
            FreeLuna.getInstance()?.let { it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE) }

    fun getCount(): Int = preferences()?.getInt(KEY_COUPON_COUNT, 0) ?: 0

    fun reset() {
        preferences()?.edit()?.putInt(KEY_COUPON_COUNT, 0)?.apply()
    }

    /**
     * One coupon read; the count never goes below 0.
     */
    fun minusOne() {
        val count = getCount()
        if (count > 0) {
            preferences()?.edit()?.putInt(KEY_COUPON_COUNT, count - 1)?.apply()
        }
    }
}
