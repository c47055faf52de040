/*
 * Stand-in for Google Play services' maps API (play-services-maps), which can't be had here:
 * the part of the map the camera shows (inside the map padding), as its bounding rectangle.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
