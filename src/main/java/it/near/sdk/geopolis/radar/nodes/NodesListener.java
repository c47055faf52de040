package it.near.sdk.geopolis.radar.nodes;

import it.near.sdk.geopolis.Node;

import java.util.List;

/**
 * Told when {@link NodesManager#refreshNodes(NodesListener)} has the nodes.
 */
public interface NodesListener {
  /**
   * @param nodes      the root nodes
   * @param hasChanged whether they differ from the ones known before
   */
  void onNodesRefreshed(List<Node> nodes, boolean hasChanged);
}
