/*
 * Tests the beacon code built on the AltBeacon library. BeaconNodeRegistry matches ranged beacons
 * to configured nodes by UUID, major and minor, and broadcasts proximity events. BeaconSettings
 * changes library-wide logging, region-exit and sample-expiry settings. RegionStore keeps regions
 * in shared preferences, and BeaconEntry turns distances into events. sent reads the events back
 * from the shadow application's broadcasts and clears them, so each assertion sees only the new
 * ones.
 */
package it.near.sdk.geopolis.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import it.near.sdk.geopolis.BeaconNode;
import it.near.sdk.geopolis.events.EventTypes;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Beacon registry, library settings, region store, event types; their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconsTest {

  private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * All nodes share the UUID and major 1, so only the minor tells them apart.
   */
  private static BeaconNode node(String id, int minor) {
    BeaconNode node = new BeaconNode();
    node.identifier = id;
    node.proximityUUID = UUID;
    node.major = 1;
    node.minor = minor;
    return node;
  }

  /** With txPower -59: rssi -40 is about 2 cm away, -59 about 1 m, -90 about 8 m. */
  private static Beacon beacon(String uuid, int major, int minor, int rssi) {
    // The distance calculator is static on Beacon; setting it before each build makes the
    // distances follow these coefficients.
    Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
    return new Beacon.Builder().setId1(uuid).setId2("" + major).setId3("" + minor)
        .setTxPower(-59).setRssi(rssi).build();
  }

  private List<String> sent() {
    List<String> events = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents())
      events.add(intent.getStringExtra("node_id") + " " + intent.getStringExtra("event"));
    shadowOf(app).clearBroadcastIntents();
    return events;
  }

  @Test
  public void registryMatchesRangedBeaconsAndSendsTheirProximity() {
    BeaconNodeRegistry registry = new BeaconNodeRegistry(app, List.of(node("b1", 1), node("b2", 2)));
    // Minor 3 matches no node and is ignored, and b2 at about 8 m sends nothing, so only b1's
    // proximity is broadcast.
    registry.onBeaconsRanged(List.of(beacon(UUID, 1, 1, -59), beacon(UUID, 1, 2, -90), beacon(UUID, 1, 3, -40)));
    assertEquals(List.of("b1 ranging.near"), sent());

    // a proximity is sent once; an entry reset and refreshed sends it again
    registry.onBeaconsRanged(List.of(beacon(UUID, 1, 1, -59), beacon(UUID, 1, 2, -40)));
    assertEquals(List.of("b2 ranging.immediate"), sent());
    // An empty ranging followed by refreshEntries resets the entries, which is why b1's unchanged
    // proximity is sent again below.
    registry.onBeaconsRanged(List.of());
    registry.refreshEntries();
    registry.onBeaconsRanged(List.of(beacon(UUID, 1, 1, -59)));
    assertEquals(List.of("b1 ranging.near"), sent());
  }

  @Test
  public void aBeaconMatchesOnUuidMajorAndMinor() {
    BeaconNode b1 = node("b1", 1);
    BeaconNodeRegistry registry = new BeaconNodeRegistry(app, List.of(b1));
    // findEntry returns the entry holding the same node instance; a mismatch in UUID, major or
    // minor gives null.
    assertSame(b1, registry.findEntry(beacon(UUID, 1, 1, -59)).getNode());
    assertNull(registry.findEntry(beacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 1, -59)));
    assertNull(registry.findEntry(beacon(UUID, 2, 1, -59)));
    assertNull(registry.findEntry(beacon(UUID, 1, 2, -59)));
  }

  @Test
  public void settingsConfigureTheLibrary() {
    BeaconSettings settings = new BeaconSettings();
    // disableLogging installs the library's empty logger, which is shared across the process.
    settings.disableLogging();
    assertSame(Loggers.empty(), LogManager.getLogger());
    settings.setRegionExitPeriod(12345);
    assertEquals(12345, BeaconManager.getRegionExitPeriod());
    // With samples expiring after 1000 ms, a reading taken 1500 ms earlier is dropped when
    // calculateRssi runs, leaving a count of 0.
    settings.setSampleExpiration(1000);
    RunningAverageRssiFilter filter = new RunningAverageRssiFilter();
    filter.addMeasurement(-60);
    SystemClock.sleep(1500);
    filter.calculateRssi();
    assertEquals(0, filter.getMeasurementCount());
  }

  @Test
  public void regionStoreKeepsRegionsAndReadsNothingOrGarbageAsNull() {
    // Reading the same preferences file through a second store shows that RegionStore.open uses
    // "near_alt_state".
    SharedPreferences prefs = app.getSharedPreferences("near_alt_state", 0);
    RegionStore store = RegionStore.open(app);
    assertNull(store.loadRegions());
    store.saveRegions(List.of(new Region("r1", Identifier.parse(UUID), Identifier.fromInt(7), null)));
    Region region = new RegionStore(prefs).loadRegions().get(0);
    // The missing third identifier reads back as null and prints as "null".
    assertEquals("r1 " + UUID + " 7 null", region.getUniqueId() + " " + region.getId1() + " " + region.getId2() + " " + region.getId3());
    // JSON that cannot be parsed, and JSON of the wrong shape, both read back as null instead of
    // throwing.
    prefs.edit().putString("regions", "{not json").commit();
    assertNull(store.loadRegions());
    prefs.edit().putString("regions", "[42]").commit();
    assertNull(store.loadRegions());
  }

  @Test
  public void rangingEventsCarryTheProximity() {
    BeaconEntry entry = new BeaconEntry(app);
    entry.setNode(node("b1", 1));
    // 0.2 m gives immediate and 2 m gives near; 10 m adds no event.
    entry.updateDistance(0.2);
    entry.updateDistance(2);
    entry.updateDistance(10);
    assertEquals(List.of("b1 ranging.immediate", "b1 ranging.near"), sent());
    // Entering a place and entering an area use the same tag name.
    assertEquals(EventTypes.enterPlace.tagName, EventTypes.enterArea.tagName);
  }
}
