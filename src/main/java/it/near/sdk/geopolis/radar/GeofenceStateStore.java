package it.near.sdk.geopolis.radar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Class used to hold and persist geofence ids status in {@link GeofenceMonitor}
 *
 */
class GeofenceStateStore {

  private final SharedPreferences prefs;

  GeofenceStateStore(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  static GeofenceStateStore open(Context context) {
    return new GeofenceStateStore(context.getSharedPreferences("NearGeofenceMonitorState", Context.MODE_PRIVATE));
  }

  /**
   * @return - Loads current saved geofence ids.
   */
  public List<String> loadIds() {
    // The ids are stored as a set, so duplicates collapse and their order is not kept.
    Set<String> set = prefs.getStringSet("list", Collections.<String>emptySet());
    // This is a copy, because the set from getStringSet must not be modified and callers add to or
    // remove from the result.
    return new ArrayList<>(set);
  }

  /**
   * Save geofence ids.
   * @param ids
   */
  public void saveIds(List<String> ids) {
    // A null list clears all stored ids.
    if (ids == null) {
      ids = Collections.emptyList();
    }
    Set<String> set = new HashSet<>(ids);
    prefs.edit().putStringSet("list", set).commit();
  }
}
