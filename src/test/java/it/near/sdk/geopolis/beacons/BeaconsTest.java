package it.near.sdk.geopolis.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.SystemClock;

import it.near.sdk.geopolis.BeaconNode;
import it.near.sdk.geopolis.events.EventTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 18 to 21: the beacon registry, the library settings, the region store, the event types. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconsTest {

  private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
  private static final String OTHER_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

  private final Application app = RuntimeEnvironment.getApplication();
  @Before
  public void setUp() {
    Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
  }

  private static BeaconNode node(String id, String uuid, int major, int minor) {
    BeaconNode node = new BeaconNode();
    node.identifier = id;
    node.proximityUUID = uuid;
    node.major = major;
    node.minor = minor;
    return node;
  }

  /** With txPower -59: rssi -40 is about 2 cm away, -59 about 1 m, -90 about 8 m. */
  private static Beacon beacon(String uuid, int major, int minor, int rssi) {
    return new Beacon.Builder().setId1(uuid).setId2("" + major).setId3("" + minor)
        .setTxPower(-59).setRssi(rssi).build();
  }

  /** The radar events sent since the last call, as "node event". */
  private List<String> sent() {
    List<String> events = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents())
      events.add(intent.getStringExtra("node_id") + " " + intent.getStringExtra("event"));
    shadowOf(app).clearBroadcastIntents();
    return events;
  }

  @Test
  public void registryMatchesRangedBeaconsAndSendsTheirProximity() {
    BeaconNodeRegistry registry = new BeaconNodeRegistry(app,
        Arrays.asList(node("b1", UUID, 1, 1), node("b2", UUID, 1, 2)));
    registry.onBeaconsRanged(Arrays.asList(beacon(UUID, 1, 1, -59), beacon(UUID, 1, 2, -90), beacon(UUID, 1, 3, -40)));
    assertEquals(Arrays.asList("b1 ranging.near"), sent());

    // the same proximity is sent once; a reset and refreshed entry sends it again
    registry.onBeaconsRanged(Arrays.asList(beacon(UUID, 1, 1, -59), beacon(UUID, 1, 2, -40)));
    assertEquals(Arrays.asList("b2 ranging.immediate"), sent());
    registry.onBeaconsRanged(new ArrayList<Beacon>());
    registry.refreshEntries();
    registry.onBeaconsRanged(Arrays.asList(beacon(UUID, 1, 1, -59)));
    assertEquals(Arrays.asList("b1 ranging.near"), sent());
  }

  @Test
  public void aBeaconMatchesOnlyOnUuidMajorAndMinor() {
    BeaconNode b1 = node("b1", UUID, 1, 1);
    BeaconNodeRegistry registry = new BeaconNodeRegistry(app, Arrays.asList(b1, node("b1-again", UUID, 1, 1)));
    assertSame(b1, registry.findEntry(beacon(UUID, 1, 1, -59)).getNode());
    assertNull(registry.findEntry(beacon(OTHER_UUID, 1, 1, -59)));
    assertNull(registry.findEntry(beacon(UUID, 2, 1, -59)));
    assertNull(registry.findEntry(beacon(UUID, 1, 2, -59)));
    assertNull(new BeaconNodeRegistry(app, null).findEntry(beacon(UUID, 1, 1, -59)));
  }

  @Test
  public void settingsConfigureTheLibrary() {
    BeaconSettings settings = new BeaconSettings();
    settings.disableLogging();
    assertSame(Loggers.empty(), LogManager.getLogger());
    settings.setRegionExitPeriod(12345);
    assertEquals(12345, BeaconManager.getRegionExitPeriod());

    settings.setSampleExpiration(1000);
    RunningAverageRssiFilter filter = new RunningAverageRssiFilter();
    filter.addMeasurement(-60);
    SystemClock.sleep(500);
    filter.calculateRssi();
    assertEquals(1, filter.getMeasurementCount());
    SystemClock.sleep(1000);
    filter.calculateRssi();
    assertEquals(0, filter.getMeasurementCount());
  }

  @Test
  public void regionStoreKeepsRegionsAndReadsNothingOrGarbageAsNull() {
    SharedPreferences prefs = app.getSharedPreferences("near_alt_state", 0);
    RegionStore store = RegionStore.open(app);
    assertNull(store.loadRegions());

    store.saveRegions(Arrays.asList(new Region("r1", Identifier.parse(UUID), Identifier.fromInt(7), null)));
    Region region = new RegionStore(prefs).loadRegions().get(0);
    assertEquals("r1", region.getUniqueId());
    assertEquals(UUID, region.getId1().toString());
    assertEquals(7, region.getId2().toInt());
    assertNull(region.getId3());

    prefs.edit().putString("regions", "{not json").commit();
    assertNull(store.loadRegions());
    prefs.edit().putString("regions", "[42]").commit();
    assertNull(store.loadRegions());
  }

  @Test
  public void eventTypesNameTheRangingEventsAndShareTags() {
    BeaconEntry entry = new BeaconEntry(app);
    entry.setNode(node("b1", UUID, 1, 1));
    entry.updateDistance(0.2);
    entry.updateDistance(2);
    entry.updateDistance(10);
    assertEquals(Arrays.asList("b1 " + EventTypes.rangingImmediate.eventName, "b1 " + EventTypes.rangingNear.eventName), sent());
    assertEquals("ranging.immediate", EventTypes.rangingImmediate.eventName);
    assertEquals(EventTypes.enterPlace.tagName, EventTypes.enterArea.tagName);
    assertNotEquals(EventTypes.leavePlace.eventName, EventTypes.leaveArea.eventName);
  }
}
