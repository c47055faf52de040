/*
 * Tells whether location is usable: the GPS or network provider must be on and fine location
 * permission granted.
 */
package com.jalvezo.freeluna.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

class PermissionsManager (val context: Context) {

  fun locationPermissionGranted(): Boolean {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
    var locationEnabled = false
    // The results are OR-ed, so either provider alone is enough.
    locationEnabled = locationEnabled or
            locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
    locationEnabled = locationEnabled or
            locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
    val locationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)

    // A granted permission with both providers off still gives false.
    return (locationEnabled && (locationPermission == PackageManager.PERMISSION_GRANTED))
  }

}
