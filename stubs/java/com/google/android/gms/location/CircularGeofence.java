/*
 * Stand-in for Google Play services' location API (play-services-location), which can't be had
 * here: the one kind of Geofence that Geofence.Builder makes; it travels in a transition intent
 * as a Bundle (keys in GeofencingEvent).
 */
package com.google.android.gms.location;

import android.os.Bundle;

final class CircularGeofence implements Geofence {

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
    }

    static Geofence fromBundle(Bundle bundle) {
        return new CircularGeofence(bundle.getString("request_id"), bundle.getDouble("latitude"),
                bundle.getDouble("longitude"), bundle.getFloat("radius"), bundle.getInt("transition_types"));
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("request_id", requestId);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putFloat("radius", radius);
        bundle.putInt("transition_types", transitionTypes);
        return bundle;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public float getRadius() {
        return radius;
    }

    @Override
    public int getTransitionTypes() {
        return transitionTypes;
    }
}
