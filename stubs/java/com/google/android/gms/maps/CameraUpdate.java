/*
 * Stand-in for Google Play services' maps API (play-services-maps), which can't be had here:
 * a camera move made by CameraUpdateFactory, worked out by the map when it is applied (a move to
 * bounds needs the map's size). Either a target and zoom, or bounds and a padding in pixels.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
