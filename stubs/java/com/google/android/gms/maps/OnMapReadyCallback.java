/*
 * Stand-in for Google Play services' maps API (play-services-maps), which can't be had here:
 * told the map once MapView.getMapAsync has it ready, on the main thread.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
