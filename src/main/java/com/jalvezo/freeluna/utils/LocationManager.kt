/*
 * Returns the last cached location from the provider the platform rates best for low speed and
 * horizontal accuracy; no new fix is requested.
 */
package com.jalvezo.freeluna.utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location

class LocationManager (val context: Context) {

    @SuppressLint("MissingPermission")
    fun getLastLocation(): Location? {

    val criteria = Criteria()
    criteria.speedAccuracy = Criteria.ACCURACY_LOW
    criteria.horizontalAccuracy = Criteria.ACCURACY_LOW

    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    // Passing false allows a disabled provider to be picked.
    val bestProvider : String? =  locationManager.getBestProvider(criteria, false)
    return if (bestProvider != null) locationManager.getLastKnownLocation(bestProvider) else null

 }

}
