package it.near.sdk.geopolis.beacons;

import android.content.Context;

import it.near.sdk.geopolis.BeaconNode;
import it.near.sdk.geopolis.events.EventTypes;
import it.near.sdk.geopolis.radar.events.RadarEvents;

/**
 * The ranging state of one beacon node: its last distance and the proximity last sent for it.
 */
public class BeaconEntry {

  /**
   * Distances in meters up to which a beacon is immediate or near. Farther beacons give no event.
   */
  static final double IMMEDIATE_DISTANCE = 0.5;
  static final double NEAR_DISTANCE = 3.0;

  private final Context context;
  private BeaconNode node;
  /**
   * Distance in the last batch of ranged beacons, null when the beacon was not in it.
   */
  private Double distance;
  /**
   * The ranging event last sent, so that each proximity is sent once while it lasts.
   */
  private EventTypes.EventType proximity;

  public BeaconEntry(Context context) {
    this.context = context;
  }

  public BeaconNode getNode() {
    return node;
  }

  public void setNode(BeaconNode node) {
    this.node = node;
  }

  /**
   * Forgets the distance, before a new batch of ranged beacons.
   */
  public void reset() {
    distance = null;
  }

  /**
   * Records the distance of the node's beacon and acts on it.
   */
  public void updateDistance(double distance) {
    this.distance = distance;
    refresh();
  }

  /**
   * Sends the ranging event of the current proximity when it is not the one sent last. A far or
   * unseen beacon sends nothing and clears the last proximity, so that the next approach is sent.
   */
  public void refresh() {
    EventTypes.EventType current = null;
    if (distance != null && distance >= 0) {
      if (distance <= IMMEDIATE_DISTANCE)
        current = EventTypes.rangingImmediate;
      else if (distance <= NEAR_DISTANCE)
        current = EventTypes.rangingNear;
    }
    if (current != null && current != proximity)
      new RadarEvents(context).sendEvent(node.identifier, current.eventName);
    proximity = current;
  }
}
