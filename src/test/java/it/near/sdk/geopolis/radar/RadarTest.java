/*
 * Drives the radar end to end under Robolectric. Fixes come from the shadow LocationManager,
 * geofence transitions from GeofencingClient.sendTransition, and beacon monitoring and ranging
 * from the beacon library's IntentHandler. Each step then waits for the transitions the local
 * server has recorded, or for the set of watched geofences. The last three tests check the rules
 * directly: the geofence boundary test, and how neighbors are chosen from a node tree served as
 * JSON.
 */
package it.near.sdk.geopolis.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;

import it.near.sdk.GlobalConfig;
import it.near.sdk.JalveZoManager;
import it.near.sdk.NearBackend;
import it.near.sdk.geopolis.GeofenceNode;
import it.near.sdk.geopolis.Node;
import it.near.sdk.geopolis.beacons.RegionStore;
import it.near.sdk.geopolis.radar.events.RadarEvents;
import it.near.sdk.geopolis.radar.geo.DistanceCalculator;
import it.near.sdk.geopolis.radar.geo.GeofenceChecker;
import it.near.sdk.geopolis.radar.neighbors.NeighborFinder;
import it.near.sdk.geopolis.radar.nodes.NodesManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.IntentHandler;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.service.MonitoringData;
import org.altbeacon.beacon.service.RangingData;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The radar, with the server, geofencing and beacon library stand-ins; then its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RadarTest {

  private static final String SDK_URL = "http://127.0.0.1:" + StubServer.PORT + "/sdk/";
  private static final String ROOT = "gf-roma-centro";
  private static final String BEACON = "bc-repubblica-ingresso";

  private final Application app = RuntimeEnvironment.getApplication();
  private final StubServer server = StubServer.start();

  @Before
  public void setUp() {
    // JUnit makes a new instance for every test, but the server's records and the static geofence
    // registrations outlive it, so both are cleared before each run.
    server.reset();
    GeofencingClient.reset();
    // one library per process
    BeaconManager.getInstanceForApplication(app).removeAllMonitorNotifiers();
    BeaconManager.getInstanceForApplication(app).removeAllRangeNotifiers();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    JalveZoManager.init(app, SDK_URL);
  }

  /**
   * Polls up to 100 times with 50 ms between tries, about 5 s in all, then asserts once more so a
   * condition that never held fails the test.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      // Robolectric runs tasks posted to the main looper only when it is idled, so callbacks the
      // radar posts there run inside this loop.
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  private Set<String> watched() {
    Set<String> ids = GeofencingClient.getRegisteredGeofences().stream()
        .map(Geofence::getRequestId).collect(Collectors.toSet());
    // The registered geofences and the ids persisted by GeofenceStateStore must agree. Any await
    // on watched() therefore fails at once if they diverge, instead of timing out.
    assertEquals(ids, new HashSet<>(GeofenceStateStore.open(app).loadIds()));
    return ids;
  }

  private boolean recorded(String nodeId, String event) {
    return server.getTransitions().stream()
        .anyMatch(t -> nodeId.equals(t.get("node_id")) && event.equals(t.get("event")));
  }

  private void moveTo(double latitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    // Longitude stays at 12.5, so a move changes only the latitude. 41.9 leaves only the root
    // watched, and 42.0 is outside the root.
    location.setLongitude(12.5);
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
  }

  private void locate() throws InterruptedException {
    moveTo(41.9);
    await(() -> watched().equals(Set.of(ROOT)));
  }

  private void deliver(String key, Bundle data) {
    // The bundle goes under "monitoringData" or "rangingData", and IntentHandler turns it into
    // calls to the registered monitor or range notifiers.
    new IntentHandler().convertIntentsToCallbacks(app, new Intent().putExtra(key, data));
  }

  @Test
  public void startRadarWatchesNodesAndRecordsTransitions() throws Exception {
    JalveZoManager.getInstance().startRadar();
    locate();

    // entered: geofences move inside the root, its beacon region is monitored
    GeofencingClient.sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, ROOT);
    await(() -> recorded(ROOT, "gf_enter"));
    // Entering the root keeps it watched and adds its two children.
    assertEquals(Set.of(ROOT, "gf-repubblica", "gf-biblioteca"), watched());
    // After the enter, the region the radar saved is the one it asked the beacon library to
    // monitor.
    Region region = RegionStore.open(app).loadRegions().get(0);
    assertTrue(BeaconManager.getInstanceForApplication(app).getMonitoredRegions().contains(region));

    // the library enters the region, then ranges its beacon 1 m away
    deliver("monitoringData", new MonitoringData(true, region).toBundle());
    await(() -> recorded(BEACON, "BT_REGION_ENTRY"));
    // The distance is computed from rssi and tx power as 0.42093 * (60/59)^6.9476 + 0.54992. That
    // is about 0.473 + 0.550, or 1.02 m, the value that must give "ranging.near".
    Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
    Beacon beacon = new Beacon.Builder().setId1("e2c56db5-dffb-48d2-b060-d0f5a71096e0")
        .setId2("101").setId3("7").setTxPower(-59).setRssi(-60).build();
    deliver("rangingData", new RangingData(new ArrayList<>(List.of(beacon)), region).toBundle());
    await(() -> recorded(BEACON, "ranging.near"));

    // left: the roots are watched again, the beacon region is released
    GeofencingClient.sendTransition(Geofence.GEOFENCE_TRANSITION_EXIT, ROOT);
    // Both the exit record and the watched set shrinking back to the root are awaited, since they
    // may land at different times.
    await(() -> recorded(ROOT, "gf_exit") && watched().equals(Set.of(ROOT)));
    assertTrue(RegionStore.open(app).loadRegions().isEmpty());
  }

  @Test
  public void backgroundForegroundLeaveRegionAndStop() throws Exception {
    List<String> sent = new ArrayList<>();
    // The controller is built directly so the test can set its callback and feed it the activity
    // lifecycle.
    var radar = RadarController.create(app, new NodesManager(app, new NearBackend(SDK_URL)), new GlobalConfig(),
        new RadarEvents(app));
    radar.setCallback((nodeId, event) -> sent.add(nodeId + " " + event));
    radar.attachApplication(app);
    var activity = Robolectric.buildActivity(Activity.class).setup();
    radar.start();
    locate();

    activity.stop();
    // Stopping the only started activity empties the watched set; starting it again re-registers
    // only the root.
    await(() -> watched().isEmpty());
    activity.start();
    await(() -> watched().equals(Set.of(ROOT)));

    GeofencingClient.sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, ROOT);
    // Three is the root plus its two children, as in the first test.
    await(() -> watched().size() == 3);
    int[] done = {0};
    // The completion runs before onBeaconRegionEvent returns, so done is checked without waiting.
    radar.onBeaconRegionEvent(BEACON, "BT_REGION_ENTRY", () -> done[0]++);
    assertEquals(1, done[0]);

    // leaving the region: no exit while the last fix is inside the root, one once it is outside
    radar.onLeaveRegion();
    // Idling first lets any exit the radar posted arrive before sent is checked as unchanged.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(ROOT + " gf_enter", BEACON + " BT_REGION_ENTRY"), sent);
    moveTo(42.0);
    // onLeaveRegion judges from the stored fix, so the test waits until RadarState holds 42.0.
    await(() -> Double.valueOf(42.0).equals(RadarState.create(app).getLatitude()));
    radar.onLeaveRegion();
    await(() -> sent.equals(List.of(ROOT + " gf_enter", BEACON + " BT_REGION_ENTRY", ROOT + " gf_exit")));

    radar.stop();
    // Checked without await: stop unregisters every geofence and location listener before it
    // returns.
    assertTrue(watched().isEmpty());
    assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
  }

  // the rules: geofence check and choice of neighbors

  private final List<String> found = new ArrayList<>();

  @Test
  public void aPointAtTheRadiusIsInside() {
    DistanceCalculator calculator = new DistanceCalculator();
    var node = new GeofenceNode();
    node.latitude = 41.9;
    node.longitude = 12.5;
    // The radius is exactly the centre-to-point distance, so the first check proves the boundary
    // counts as inside. 0.01 less puts the point outside.
    node.radius = calculator.distance(41.9, 12.5, 41.901, 12.501);
    assertTrue(new GeofenceChecker(calculator).isInside(41.901, 12.501, node));
    node.radius -= 0.01;
    assertFalse(new GeofenceChecker(calculator).isInside(41.901, 12.501, node));
  }

  private void find(NeighborFinder finder, double latitude, Node current) {
    found.clear();
    finder.findNeighbors(latitude, 0, current, (eventType, neighbors, needCheck) -> {
      // needCheck is recorded as "changed" or "same", followed by the neighbor ids in the order
      // given.
      found.add(needCheck ? "changed" : "same");
      neighbors.forEach(node -> found.add(node.identifier));
    });
  }

  /**
   * The JSON is written with single quotes, which are swapped for double quotes once the body is
   * complete.
   */
  private static String gf(String id, double latitude, int radius, String children) {
    return "{'id':'" + id + "','type':'geofence','latitude':" + latitude + ",'longitude':0,'radius':" + radius
        + ",'children':[" + children + "]}";
  }

  @Test
  public void neighborsAreTheNearestGeofencesByBorderThenTheCurrentNode() {
    // "big" is far but has the nearest border; g0..g21 go northwards, g0 holding two
    String body = "{'nodes':[" + gf("big", 0.5, 60000, "");
    for (int i = 21; i >= 0; i--)
      body += "," + gf("g" + i, i / 100.0, 100, i > 0 ? "" : gf("far", 0.002, 10, "") + "," + gf("near", 0.001, 10, ""));
    String json = (body + "]}").replace('\'', '"');
    NodesManager nodes = new NodesManager(app, new NearBackend("http://unused/") {
      @Override
      public void get(String path, Callback callback) {
        // Answers at once with the built JSON, so the nodes load without the server.
        callback.onSuccess(json);
      }
    });
    nodes.refreshNodes((roots, hasChanged) -> assertTrue(hasChanged));
    NeighborFinder finder = NeighborFinder.create(app, nodes, new GlobalConfig());

    find(finder, 0, null);
    assertEquals(List.of("changed", "big", "g0", "g1"), found.subList(0, 4));
    // The list ends at g18: big and g0 to g18 make 20 geofences.
    assertEquals("g18", found.get(found.size() - 1));
    find(finder, 0, null);
    // The same fix and node give the same neighbors, so needCheck is false.
    assertEquals("same", found.get(0));
    find(finder, 0, nodes.getNode("g0"));
    // With g0 current, only its children follow, near about 101 m from its border and far about
    // 212 m, then g0 itself.
    assertEquals(List.of("changed", "near", "far", "g0"), found);
    find(finder, 0.21, null);
    // From 0.21, g21 is at distance 0 and g0 about 23.4 km away. big and g21 down to g3 fill the
    // 20 places, leaving g0 out.
    assertTrue(found.contains("changed") && found.contains("g21") && !found.contains("g0"));
  }
}
