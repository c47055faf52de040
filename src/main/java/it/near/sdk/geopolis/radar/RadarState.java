package it.near.sdk.geopolis.radar;

import android.content.Context;
import android.content.SharedPreferences;

import it.near.sdk.geopolis.radar.nodes.GeofenceState;

/**
 * State of the radar. The last location and the pending refresh are persisted; the started flag
 * and the geofence state last as long as the process, because a new process starts with no radar
 * running and no geofence of its own.
 */
public class RadarState {

  private static final String KEY_LATITUDE = "latitude";
  private static final String KEY_LONGITUDE = "longitude";
  private static final String KEY_LOCATION_TIME = "location_time";
  private static final String KEY_REFRESH_PENDING = "refresh_pending";

  private final SharedPreferences prefs;
  private boolean started;
  private GeofenceState geofenceState;

  RadarState(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  public static RadarState create(Context context) {
    return new RadarState(context.getSharedPreferences("NearRadarState", Context.MODE_PRIVATE));
  }

  public boolean isStarted() {
    return started;
  }

  public void setStarted(boolean started) {
    this.started = started;
  }

  public GeofenceState getGeofenceState() {
    return geofenceState;
  }

  public void setGeofenceState(GeofenceState geofenceState) {
    this.geofenceState = geofenceState;
  }

  public void clearGeofenceState() {
    geofenceState = null;
  }

  /**
   * Stores the location with the time of the fix.
   */
  public void setLocation(double latitude, double longitude) {
    prefs.edit()
        .putLong(KEY_LATITUDE, Double.doubleToRawLongBits(latitude))
        .putLong(KEY_LONGITUDE, Double.doubleToRawLongBits(longitude))
        .putLong(KEY_LOCATION_TIME, System.currentTimeMillis())
        .apply();
  }

  /**
   * @return the last stored latitude, null when no location was ever stored
   */
  public Double getLatitude() {
    return prefs.contains(KEY_LATITUDE) ? Double.longBitsToDouble(prefs.getLong(KEY_LATITUDE, 0)) : null;
  }

  public Double getLongitude() {
    return prefs.contains(KEY_LONGITUDE) ? Double.longBitsToDouble(prefs.getLong(KEY_LONGITUDE, 0)) : null;
  }

  /**
   * @return whether the neighbors are to be found again at the next location
   */
  public boolean isRefreshPending() {
    return prefs.getBoolean(KEY_REFRESH_PENDING, false);
  }

  public void setRefreshPending(boolean refreshPending) {
    prefs.edit().putBoolean(KEY_REFRESH_PENDING, refreshPending).apply();
  }
}
