package it.near.sdk.geopolis.radar;

import it.near.sdk.geopolis.Node;
import it.near.sdk.geopolis.radar.neighbors.NeighborFinder;
import it.near.sdk.geopolis.radar.nodes.GeofenceState;
import it.near.sdk.geopolis.radar.nodes.NodesManager;
import it.near.sdk.utils.NearUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plans geofence updates: which geofences go and which node the next state is about. The caller
 * finds the neighbors of that node and fills {@link GeofenceUpdate#toAdd}.
 */
public class GeofenceScheduler {

  private final NodesManager nodesManager;

  public GeofenceScheduler(NodesManager nodesManager, NeighborFinder neighborFinder) {
    this.nodesManager = nodesManager;
  }

  /**
   * An update from scratch, for when no geofence is registered: nothing to remove, no current node.
   */
  public void requestUpdate(UpdateListener listener) {
    listener.onUpdate(newUpdate(null, Collections.<Node>emptyList()));
  }

  /**
   * The entered node becomes the current one; the geofences of the old neighbors go.
   */
  public void onGeofenceEnter(Node node, List<Node> neighbors, String nodeId, UpdateListener listener) {
    listener.onUpdate(newUpdate(nodesManager.getNode(nodeId), neighbors));
  }

  /**
   * The parent of the exited node becomes the current one (none for a root); the geofences of the
   * old neighbors go.
   */
  public void onGeofenceExit(Node node, List<Node> neighbors, String nodeId, UpdateListener listener) {
    Node exited = nodesManager.getNode(nodeId);
    listener.onUpdate(newUpdate(exited != null ? exited.parent : null, neighbors));
  }

  private static GeofenceUpdate newUpdate(Node current, List<Node> oldNeighbors) {
    GeofenceUpdate update = new GeofenceUpdate();
    update.toRemove = new ArrayList<>();
    for (Node neighbor : NearUtils.safe(oldNeighbors))
      update.toRemove.add(neighbor.identifier);
    update.toAdd = new ArrayList<>();
    update.state = new GeofenceState(current, new ArrayList<Node>());
    return update;
  }

  public interface UpdateListener {
    void onUpdate(GeofenceUpdate update);
  }
}
