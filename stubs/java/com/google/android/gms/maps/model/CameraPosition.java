/*
 * Stand-in for Google Play services' maps API (play-services-maps), which can't be had here:
 * where the map camera looks (target at the centre of the padded map) and its zoom. The stand-in
 * map neither tilts nor rotates.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
