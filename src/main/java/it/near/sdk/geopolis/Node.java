package it.near.sdk.geopolis;

import java.util.List;

/**
 * A node of the radar tree: an area that holds geofences and beacon regions.
 */
public class Node {
  /**
   * Node id, used as geofence request id and beacon region id.
   */
  public String identifier;
  /**
   * Enclosing node, null for a root node.
   */
  public Node parent;
  /**
   * Nodes inside this one.
   */
  public List<Node> children;
}
