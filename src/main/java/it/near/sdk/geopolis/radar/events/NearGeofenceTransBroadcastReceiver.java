/*
 * Turns a geofence transition from the geofencing service into one radar event per triggering
 * geofence, gf_enter or gf_exit, keyed by the geofence request id; errors and other transitions
 * send nothing.
 */
package it.near.sdk.geopolis.radar.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import it.near.sdk.logging.NearLog;
import it.near.sdk.utils.NearUtils;

/**
 * Receives the geofence transitions from the geofencing service and hands them to the radar as
 * gf_enter / gf_exit.
 */
public class NearGeofenceTransBroadcastReceiver extends BroadcastReceiver {

  private static final String TAG = "GeofenceReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    GeofencingEvent event = GeofencingEvent.fromIntent(intent);
    // A null event or one with an error has no transition to read, so nothing is sent.
    if (event == null || event.hasError()) {
      NearLog.d(TAG, "Geofence event with an error");
      return;
    }
    String eventType;
    if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER)
      eventType = "gf_enter";
    else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT)
      eventType = "gf_exit";
    else
      return;
    // A new instance only sends; the radar instance that has a listener receives the broadcast.
    RadarEvents radarEvents = new RadarEvents(context);
    for (Geofence geofence : NearUtils.safe(event.getTriggeringGeofences())) {
      // The request id is the node identifier, so the radar can look the node up.
      radarEvents.sendEvent(geofence.getRequestId(), eventType);
    }
  }
}
