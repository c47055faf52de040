/*
 * Downloads the node tree from the backend's "nodes" endpoint and turns its JSON into typed nodes
 * with links to their parents. It also keeps an index of every node by id, for lookups at any
 * depth. Root list, index and last raw body are replaced together, and only after a parse
 * succeeds. A failed download or bad JSON changes nothing, and the listener still gets a call with
 * the nodes held so far. Until the first success those nodes are an empty list.
 */
package it.near.sdk.geopolis.radar.nodes;

import android.content.Context;

import it.near.sdk.NearBackend;
import it.near.sdk.geopolis.BeaconNode;
import it.near.sdk.geopolis.GeofenceNode;
import it.near.sdk.geopolis.Node;
import it.near.sdk.logging.NearLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the node tree that the backend serves.
 */
public class NodesManager {

  private static final String TAG = "NodesManager";

  private final NearBackend backend;
  /**
   * Body of the last good answer, to tell whether the nodes changed.
   */
  private String lastBody;
  /**
   * Starts empty rather than null, so getNodes and an early failed refresh hand out an empty list.
   */
  private List<Node> nodes = Collections.emptyList();
  /**
   * Covers every depth of the tree, not just the roots, and is swapped whole by setNodes.
   */
  private Map<String, Node> nodesById = new HashMap<>();

  public NodesManager(Context context, NearBackend backend) {
    this.backend = backend;
  }

  /**
   * Downloads the nodes. When the download or its JSON fails, the listener gets the nodes known
   * so far, as unchanged.
   */
  public void refreshNodes(final NodesListener listener) {
    backend.get("nodes", new NearBackend.Callback() {
      @Override
      public void onSuccess(String body) {
        // Parsing comes first so that bad JSON throws before lastBody or the nodes are touched.
        try {
          List<Node> roots = parseNodes(new JSONObject(body).getJSONArray("nodes"), null);
          // Compares raw text, so the first success always counts as changed because lastBody is
          // still null. The same nodes sent with other spacing or key order also count as changed.
          boolean hasChanged = !body.equals(lastBody);
          lastBody = body;
          setNodes(roots);
          listener.onNodesRefreshed(nodes, hasChanged);
        } catch (JSONException e) {
          // Goes through this callback's own onError, so bad JSON ends like a failed download: old
          // nodes, hasChanged false.
          onError("bad nodes JSON: " + e.getMessage());
        }
      }

      @Override
      public void onError(String message) {
        NearLog.d(TAG, "nodes not refreshed: " + message);
        listener.onNodesRefreshed(nodes, false);
      }
    });
  }

  /**
   * @return the root nodes
   */
  public List<Node> getNodes() {
    return nodes;
  }

  /**
   * @return the node with that id anywhere in the tree, or null
   */
  public Node getNode(String id) {
    // Only nodes from the last successful parse can be found; any other id gives null.
    return nodesById.get(id);
  }

  /**
   * @return the beacon node that a beacon region id names, or null
   */
  public Node getRegionNode(String regionId) {
    Node node = getNode(regionId);
    // instanceof is false for null, so an unknown id also returns null, as does an id naming a
    // geofence or plain node.
    return node instanceof BeaconNode ? node : null;
  }

  /**
   * The new map is filled completely before the fields are swapped, so readers of nodesById never
   * see a half-built index.
   */
  private void setNodes(List<Node> roots) {
    Map<String, Node> byId = new HashMap<>();
    index(roots, byId);
    nodes = roots;
    nodesById = byId;
  }

  /**
   * Walks the tree depth-first, parent before children. If two nodes share an id, the one visited
   * later replaces the earlier. children is never null here because parseNodes always returns a
   * list.
   */
  private static void index(List<Node> list, Map<String, Node> byId) {
    for (Node node : list) {
      byId.put(node.identifier, node);
      index(node.children, byId);
    }
  }

  /**
   * parent is null for the roots and the enclosing node for each child, so every node links back
   * up the tree. A null array, meaning no "children" key, gives an empty list.
   */
  private static List<Node> parseNodes(JSONArray array, Node parent) throws JSONException {
    List<Node> list = new ArrayList<>();
    if (array == null)
      return list;
    for (int i = 0; i < array.length(); i++) {
      JSONObject json = array.getJSONObject(i);
      Node node;
      // optString yields an empty string when "type" is absent, so untyped or unknown types become
      // a plain Node.
      if ("beacon".equals(json.optString("type"))) {
        BeaconNode beacon = new BeaconNode();
        // isNull is true for a missing key as well as a JSON null, so either leaves the field
        // null. A value of the wrong type makes the getter throw and fails the whole refresh.
        beacon.proximityUUID = json.isNull("proximity_uuid") ? null : json.getString("proximity_uuid");
        beacon.major = json.isNull("major") ? null : json.getInt("major");
        beacon.minor = json.isNull("minor") ? null : json.getInt("minor");
        node = beacon;
      } else if ("geofence".equals(json.optString("type"))) {
        GeofenceNode geofence = new GeofenceNode();
        geofence.latitude = json.isNull("latitude") ? null : json.getDouble("latitude");
        geofence.longitude = json.isNull("longitude") ? null : json.getDouble("longitude");
        geofence.radius = json.isNull("radius") ? null : json.getDouble("radius");
        node = geofence;
      } else {
        node = new Node();
      }
      // A missing "id" throws here and fails the whole refresh, not just this node.
      node.identifier = json.getString("id");
      node.parent = parent;
      // Recurses with this node as parent, so the recursion is as deep as the tree.
      node.children = parseNodes(json.optJSONArray("children"), node);
      list.add(node);
    }
    return list;
  }
}
