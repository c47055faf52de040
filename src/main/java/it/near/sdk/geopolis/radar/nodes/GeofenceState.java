package it.near.sdk.geopolis.radar.nodes;

import it.near.sdk.geopolis.Node;
import it.near.sdk.utils.NearUtils;

import java.util.List;

/**
 * Where the radar is: the node the device is in and the neighbors whose geofences are registered.
 */
public class GeofenceState {
  /**
   * Node the device is in, null when it is in none.
   */
  public Node node;
  /**
   * Nodes watched as geofences around {@link #node}.
   */
  public List<Node> neighbors;

  public GeofenceState(Node node, List<Node> neighbors) {
    this.node = node;
    this.neighbors = neighbors;
  }

  /**
   * @return whether the id is the current node or one of the neighbors
   */
  public boolean containsNode(String nodeId) {
    return isCurrent(nodeId) || isNeighbor(nodeId);
  }

  /**
   * Only a change of place is accepted: entering a neighbor other than the current node, or
   * leaving the current node. Other events (repeated enters, exits of nodes the device is not in,
   * beacon events) leave the state as it is.
   */
  public boolean accepts(String nodeId, String eventType) {
    if ("gf_enter".equals(eventType))
      return isNeighbor(nodeId) && !isCurrent(nodeId);
    if ("gf_exit".equals(eventType))
      return isCurrent(nodeId);
    return false;
  }

  private boolean isCurrent(String nodeId) {
    return node != null && node.identifier != null && node.identifier.equals(nodeId);
  }

  private boolean isNeighbor(String nodeId) {
    for (Node neighbor : NearUtils.safe(neighbors)) {
      if (neighbor.identifier != null && neighbor.identifier.equals(nodeId))
        return true;
    }
    return false;
  }
}
