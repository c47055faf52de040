/*
 * Stand-in for Google Play services' maps API (play-services-maps), which can't be had here:
 * the mapping between the map's pixels and the earth for one camera position, taken when
 * GoogleMap.getProjection is called (web Mercator: the world is 256 dp wide at zoom 0 and doubles
 * with each zoom level; the camera target sits at the centre of the padded map).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double width;
    private final double height;

    /** width and height: the map's size in pixels inside its padding; density: pixels per dp. */
    Projection(CameraPosition camera, int width, int height, float density) {
        this.worldSize = worldSize(camera.zoom, density);
        this.centerX = x(camera.target, worldSize);
        this.centerY = y(camera.target, worldSize);
        this.width = Math.min(width, worldSize - 1);
        this.height = height;
    }

    /** The padded part of the map. */
    public VisibleRegion getVisibleRegion() {
        LatLng southwest = latLng(centerX - width / 2, centerY + height / 2, worldSize);
        LatLng northeast = latLng(centerX + width / 2, centerY - height / 2, worldSize);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Pixels from the 180th meridian eastwards. */
    static double x(LatLng point, double worldSize) {
        return (point.longitude + 180.0) / 360.0 * worldSize;
    }

    /** Pixels from the top of the world (about 85 degrees north) southwards. */
    static double y(LatLng point, double worldSize) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    static LatLng latLng(double x, double y, double worldSize) {
        double longitude = x / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }
}
