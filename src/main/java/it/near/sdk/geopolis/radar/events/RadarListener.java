package it.near.sdk.geopolis.radar.events;

/**
 * What the radar reacts to: locations, beacon region and geofence events, the app going to
 * background and back, and leaving the current region.
 */
public interface RadarListener {

  void onLocationUpdate(double latitude, double longitude, RadarEvents.Callback callback);

  void onBackground();

  void onForeground();

  void onLeaveRegion();

  /**
   * @param regionId  id of the node the event is about
   * @param eventType gf_enter, gf_exit, BT_REGION_ENTRY or BT_REGION_EXIT
   */
  void onBeaconRegionEvent(String regionId, String eventType, RadarEvents.Callback callback);
}
