package it.near.sdk.geopolis.radar;

import it.near.sdk.geopolis.radar.nodes.GeofenceState;

import java.util.List;

/**
 * A change of the registered geofences: the ids to remove, the ids to add and the state they lead to.
 */
public class GeofenceUpdate {
  public List<String> toAdd;
  public List<String> toRemove;
  public GeofenceState state;

  @Override
  public String toString() {
    return "GeofenceUpdate{toAdd=" + toAdd + ", toRemove=" + toRemove
        + ", node=" + (state != null && state.node != null ? state.node.identifier : null) + "}";
  }
}
