package it.near.sdk.geopolis.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import it.near.sdk.GlobalConfig;
import it.near.sdk.NearBackend;
import it.near.sdk.geopolis.GeofenceNode;
import it.near.sdk.geopolis.Node;
import it.near.sdk.geopolis.radar.geo.DistanceCalculator;
import it.near.sdk.geopolis.radar.geo.GeofenceChecker;
import it.near.sdk.geopolis.radar.neighbors.NeighborFinder;
import it.near.sdk.geopolis.radar.nodes.NodesManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the radar rests on: the geofence check and the choice of neighbors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RadarRulesTest {

  private final List<String> found = new ArrayList<>();
  private boolean needCheck;

  @Test
  public void aPointAtTheRadiusIsInside() {
    DistanceCalculator calculator = new DistanceCalculator();
    assertEquals(111195, calculator.distance(41, 12, 42, 12), 1);
    GeofenceNode node = new GeofenceNode();
    node.latitude = 41.9;
    node.longitude = 12.5;
    node.radius = calculator.distance(41.9, 12.5, 41.901, 12.501);
    GeofenceChecker checker = new GeofenceChecker(calculator);
    assertTrue(checker.isInside(41.901, 12.501, node));
    node.radius -= 0.01;
    assertFalse(checker.isInside(41.901, 12.501, node));
  }

  private void find(NeighborFinder finder, double latitude, Node current) {
    found.clear();
    finder.findNeighbors(latitude, 0, current, (eventType, neighbors, needCheck) -> {
      for (Node node : neighbors)
        found.add(node.identifier);
      this.needCheck = needCheck;
    });
  }

  @Test
  public void neighborsAreTheNearestGeofencesByBorderThenTheCurrentNode() {
    // g0..g21 go north from the equator, 100 m wide; "big" is far but its border is nearest
    StringBuilder json = new StringBuilder("{\"nodes\":[{\"id\":\"b\",\"type\":\"beacon\","
        + "\"proximity_uuid\":\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\",\"major\":1,\"minor\":1},"
        + "{\"id\":\"big\",\"type\":\"geofence\",\"latitude\":0.5,\"longitude\":0,\"radius\":60000}");
    for (int i = 21; i >= 0; i--) {
      json.append(",{\"id\":\"g").append(i).append("\",\"type\":\"geofence\",\"latitude\":").append(i / 100.0)
          .append(",\"longitude\":0,\"radius\":100,\"children\":").append(i > 0 ? "[]" : "[{\"id\":\"far\","
          + "\"type\":\"geofence\",\"latitude\":0.002,\"longitude\":0,\"radius\":10},{\"id\":\"near\","
          + "\"type\":\"geofence\",\"latitude\":0.001,\"longitude\":0,\"radius\":10}]").append("}");
    }
    final String body = json.append("]}").toString();
    Application app = RuntimeEnvironment.getApplication();
    NodesManager nodes = new NodesManager(app, new NearBackend("http://unused/") {
      @Override
      public void get(String path, Callback callback) {
        callback.onSuccess(body);
      }
    });
    nodes.refreshNodes((roots, hasChanged) -> assertTrue(hasChanged));
    assertNull(nodes.getRegionNode("g0"));
    assertEquals("b", nodes.getRegionNode("b").identifier);
    NeighborFinder finder = NeighborFinder.create(app, nodes, new GlobalConfig());

    find(finder, 0, null);
    List<String> expected = new ArrayList<>();
    expected.add("big");
    for (int i = 0; i < 19; i++)
      expected.add("g" + i);
    assertEquals(expected, found);
    assertTrue(needCheck);
    find(finder, 0, null);
    assertFalse(needCheck);

    find(finder, 0, nodes.getNode("g0"));
    assertEquals(List.of("near", "far", "g0"), found);
    assertTrue(needCheck);
    find(finder, 0.21, null);
    assertTrue(found.contains("g21") && !found.contains("g0"));
    assertTrue(needCheck);
  }
}
