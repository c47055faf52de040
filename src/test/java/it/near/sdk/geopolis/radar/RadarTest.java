package it.near.sdk.geopolis.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;

import it.near.sdk.GlobalConfig;
import it.near.sdk.JalveZoManager;
import it.near.sdk.NearBackend;
import it.near.sdk.geopolis.beacons.RegionStore;
import it.near.sdk.geopolis.radar.events.RadarEvents;
import it.near.sdk.geopolis.radar.nodes.NodesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** Job 17: the radar, with the server, geofencing and beacon library stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RadarTest {

  private static final String SDK_URL = "http://127.0.0.1:" + StubServer.PORT + "/sdk/";
  private static final String ROOT = "gf-roma-centro";
  private static final String BEACON = "bc-repubblica-ingresso";

  private final Application app = RuntimeEnvironment.getApplication();
  private StubServer server;

  @Before
  public void setUp() {
    server = StubServer.start();
    server.reset();
    GeofencingClient.reset();
    // one library per process: drop what earlier tests left in it
    BeaconManager.getInstanceForApplication(app).removeAllMonitorNotifiers();
    BeaconManager.getInstanceForApplication(app).removeAllRangeNotifiers();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    JalveZoManager.init(app, SDK_URL);
  }

  /** Runs the main looper until the condition holds (5 s at most). */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  private void locate(double latitude, double longitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
  }

  private static Set<String> registered() {
    Set<String> ids = new HashSet<>();
    for (Geofence geofence : GeofencingClient.getRegisteredGeofences())
      ids.add(geofence.getRequestId());
    return ids;
  }

  private Set<String> storedIds() {
    return new HashSet<>(GeofenceStateStore.open(app).loadIds());
  }

  private boolean recorded(String nodeId, String event) {
    for (Map<String, String> transition : server.getTransitions()) {
      if (nodeId.equals(transition.get("node_id")) && event.equals(transition.get("event")))
        return true;
    }
    return false;
  }

  private static Set<String> set(String... ids) {
    return new HashSet<>(Arrays.asList(ids));
  }

  private void deliver(String key, Bundle data) {
    new IntentHandler().convertIntentsToCallbacks(app, new Intent().putExtra(key, data));
  }

  @Test
  public void startRadarWatchesNodesAndRecordsTransitions() throws Exception {
    JalveZoManager.getInstance().startRadar();
    locate(41.9, 12.5);
    await(() -> registered().equals(set(ROOT)));
    assertEquals(set(ROOT), storedIds());

    // entering the root: recorded, geofences move inside it, its beacon region is monitored
    GeofencingClient.sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, ROOT);
    await(() -> recorded(ROOT, "gf_enter"));
    assertEquals(set(ROOT, "gf-repubblica", "gf-biblioteca"), registered());
    assertEquals(registered(), storedIds());
    List<Region> regions = RegionStore.open(app).loadRegions();
    assertEquals(BEACON, regions.get(0).getUniqueId());
    assertTrue(BeaconManager.getInstanceForApplication(app).getMonitoredRegions().contains(regions.get(0)));

    // the beacon library enters the region and ranges its beacon nearby
    deliver("monitoringData", new MonitoringData(true, regions.get(0)).toBundle());
    await(() -> recorded(BEACON, "BT_REGION_ENTRY"));
    Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
    Beacon beacon = new Beacon.Builder().setId1("e2c56db5-dffb-48d2-b060-d0f5a71096e0")
        .setId2("101").setId3("7").setTxPower(-59).setRssi(-60).build();
    deliver("rangingData", new RangingData(new ArrayList<>(Arrays.asList(beacon)), regions.get(0)).toBundle());
    await(() -> recorded(BEACON, "ranging.near"));

    // leaving the root: recorded, the root's neighbors come back, the beacon region goes
    GeofencingClient.sendTransition(Geofence.GEOFENCE_TRANSITION_EXIT, ROOT);
    await(() -> recorded(ROOT, "gf_exit") && registered().equals(set(ROOT)));
    assertTrue(RegionStore.open(app).loadRegions().isEmpty());
  }

  @Test
  public void backgroundForegroundLeaveRegionAndStop() throws Exception {
    List<String> sent = new ArrayList<>();
    RadarController radar = RadarController.create(app, new NodesManager(app, new NearBackend(SDK_URL)),
        new GlobalConfig(), new RadarEvents(app));
    radar.setCallback((nodeId, event) -> sent.add(nodeId + " " + event));
    radar.attachApplication(app);
    ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    radar.start();
    locate(41.9, 12.5);
    await(() -> registered().equals(set(ROOT)));

    activity.stop();
    await(() -> registered().isEmpty() && storedIds().isEmpty());
    activity.start();
    await(() -> registered().equals(set(ROOT)));

    // inside the root, leaving the region sends its exit
    GeofencingClient.sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, ROOT);
    await(() -> registered().size() == 3);
    radar.onLeaveRegion();
    await(() -> sent.equals(Arrays.asList(ROOT + " gf_enter", ROOT + " gf_exit")));

    radar.stop();
    assertTrue(registered().isEmpty() && storedIds().isEmpty());
  }
}
