package it.near.sdk.geopolis.radar.geo;

import it.near.sdk.geopolis.GeofenceNode;

/**
 * Tells whether a point lies in a geofence node.
 */
public class GeofenceChecker {

  private final DistanceCalculator calculator;

  public GeofenceChecker(DistanceCalculator calculator) {
    this.calculator = calculator;
  }

  /**
   * A point on the border counts as inside.
   */
  public boolean isInside(double latitude, double longitude, GeofenceNode node) {
    return calculator.distance(latitude, longitude, node.latitude, node.longitude) <= node.radius;
  }
}
