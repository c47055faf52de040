/*
 * Stand-in for Google Play services' location API (play-services-location), which can't be had
 * here: a geofence transition read back from the intent the device sent (GeofencingClient
 * .sendTransition). The intent's extras:
 *   "com.google.android.location.intent.extra.transition"    int, Geofence.GEOFENCE_TRANSITION_*
 *   "com.google.android.location.intent.extra.geofence_list" ArrayList<Bundle>, one per triggering
 *       geofence: "request_id" String, "latitude" double, "longitude" double, "radius" float,
 *       "transition_types" int
 *   "gms_error_code"                                         int, present only on an error
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /** The event an intent carries; null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> geofences = null;
        ArrayList<Bundle> list = intent.getParcelableArrayListExtra(EXTRA_GEOFENCE_LIST);
        if (list != null) {
            geofences = new ArrayList<>();
            for (Bundle bundle : list) {
                geofences.add(CircularGeofence.fromBundle(bundle));
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    /** The transition, or -1 when the intent carries none. */
    public int getGeofenceTransition() {
        return transition;
    }

    /** The geofences that triggered, or null when the intent carries none. */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
