package it.near.sdk.geopolis;

/**
 * A node watched as a circular geofence.
 */
public class GeofenceNode extends Node {
  public Double latitude;
  public Double longitude;
  /**
   * Radius in meters.
   */
  public Double radius;
}
