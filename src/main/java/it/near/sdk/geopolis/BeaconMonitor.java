package it.near.sdk.geopolis;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import it.near.sdk.GlobalConfig;
import it.near.sdk.geopolis.beacons.BeaconNodeRegistry;
import it.near.sdk.geopolis.beacons.BeaconSettings;
import it.near.sdk.geopolis.beacons.RegionStore;
import it.near.sdk.geopolis.radar.events.RadarEvents;
import it.near.sdk.geopolis.radar.nodes.NodesManager;
import it.near.sdk.utils.NearUtils;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches the beacon regions of the entered nodes with the beacon library. Region entry and exit go
 * to the radar as BT_REGION_ENTRY / BT_REGION_EXIT, the beacons ranged in the regions to a
 * {@link BeaconNodeRegistry}. The monitored regions are kept in a {@link RegionStore}, so that
 * they can be stopped after a restart too.
 */
public class BeaconMonitor {

  static final String BT_REGION_ENTRY = "BT_REGION_ENTRY";
  static final String BT_REGION_EXIT = "BT_REGION_EXIT";
  private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
  private static final long REGION_EXIT_PERIOD = 30000;
  private static final int SAMPLE_EXPIRATION = 20000;

  private final Context context;
  private final BeaconManager beaconManager;
  private final NodesManager nodesManager;
  private final RegionStore regionStore;
  private final RadarEvents events;
  private final BeaconSettings settings;
  private BeaconNodeRegistry registry;

  private final MonitorNotifier monitorNotifier = new MonitorNotifier() {
    @Override
    public void didEnterRegion(Region region) {
      events.sendEvent(region.getUniqueId(), BT_REGION_ENTRY);
    }

    @Override
    public void didExitRegion(Region region) {
      events.sendEvent(region.getUniqueId(), BT_REGION_EXIT);
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
    }
  };

  private final RangeNotifier rangeNotifier = new RangeNotifier() {
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
      registry.onBeaconsRanged(new ArrayList<>(beacons));
    }
  };

  BeaconMonitor(Context context, BeaconManager beaconManager, NodesManager nodesManager,
                RegionStore regionStore, RadarEvents events, BeaconSettings settings) {
    this.context = context;
    this.beaconManager = beaconManager;
    this.nodesManager = nodesManager;
    this.regionStore = regionStore;
    this.events = events;
    this.settings = settings;
    this.registry = new BeaconNodeRegistry(context, null);
  }

  public static BeaconMonitor create(Context context, GlobalConfig globalConfig, NodesManager nodesManager) {
    return new BeaconMonitor(context, BeaconManager.getInstanceForApplication(context), nodesManager,
        RegionStore.open(context), new RadarEvents(context), new BeaconSettings());
  }

  /**
   * Sets the library up for iBeacons and listens to its monitoring and ranging.
   */
  public void start() {
    settings.disableLogging();
    settings.setRegionExitPeriod(REGION_EXIT_PERIOD);
    settings.setSampleExpiration(SAMPLE_EXPIRATION);
    boolean hasLayout = false;
    for (BeaconParser parser : beaconManager.getBeaconParsers())
      hasLayout |= IBEACON_LAYOUT.equals(parser.getLayout());
    if (!hasLayout)
      beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
    beaconManager.addMonitorNotifier(monitorNotifier);
    beaconManager.addRangeNotifier(rangeNotifier);
  }

  /**
   * Stops every monitored region.
   */
  public void stop() {
    for (Region region : NearUtils.safe(regionStore.loadRegions())) {
      beaconManager.stopRangingBeacons(region);
      beaconManager.stopMonitoring(region);
    }
    regionStore.saveRegions(new ArrayList<Region>());
    registry = new BeaconNodeRegistry(context, null);
  }

  /**
   * Monitors and ranges the region of each beacon node not monitored yet; the nodes that name a
   * single beacon go to the registry.
   */
  public void enterNodes(List<Node> nodes) {
    List<Region> regions = monitoredRegions();
    List<BeaconNode> added = new ArrayList<>();
    for (Node node : nodes) {
      if (!(node instanceof BeaconNode))
        continue;
      Region region = toRegion((BeaconNode) node);
      if (regions.contains(region))
        continue;
      regions.add(region);
      beaconManager.startMonitoring(region);
      beaconManager.startRangingBeacons(region);
      added.add((BeaconNode) node);
    }
    regionStore.saveRegions(regions);
    registry.addNodes(singleBeacons(added));
  }

  /**
   * Stops the regions of the nodes and of all nodes inside them.
   */
  public void exitNodes(List<Node> nodes) {
    List<Region> regions = monitoredRegions();
    Set<String> exited = new HashSet<>();
    collectIds(nodes, exited);
    List<Region> kept = new ArrayList<>();
    List<BeaconNode> keptNodes = new ArrayList<>();
    for (Region region : regions) {
      if (exited.contains(region.getUniqueId())) {
        beaconManager.stopRangingBeacons(region);
        beaconManager.stopMonitoring(region);
      } else {
        kept.add(region);
        Node node = nodesManager.getNode(region.getUniqueId());
        if (node instanceof BeaconNode)
          keptNodes.add((BeaconNode) node);
      }
    }
    regionStore.saveRegions(kept);
    registry = new BeaconNodeRegistry(context, singleBeacons(keptNodes));
  }

  public boolean handlesEvent(String eventType) {
    return BT_REGION_ENTRY.equals(eventType) || BT_REGION_EXIT.equals(eventType);
  }

  /**
   * Tells the radar when the app goes to background (no activity of its own started any more) and
   * comes back. Only activities seen starting are counted, since the app can attach with one
   * already running.
   */
  public void attachApplication(Application app) {
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      private final Set<Activity> started = new HashSet<>();
      private boolean background;

      @Override
      public void onActivityStarted(Activity activity) {
        started.add(activity);
        if (background) {
          background = false;
          events.sendForeground();
        }
      }

      @Override
      public void onActivityStopped(Activity activity) {
        if (started.remove(activity) && started.isEmpty() && !activity.isChangingConfigurations()) {
          background = true;
          events.sendBackground();
        }
      }

      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      }

      @Override
      public void onActivityResumed(Activity activity) {
      }

      @Override
      public void onActivityPaused(Activity activity) {
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
      }
    });
  }

  private List<Region> monitoredRegions() {
    List<Region> regions = regionStore.loadRegions();
    return regions != null ? regions : new ArrayList<Region>();
  }

  private static void collectIds(List<Node> nodes, Set<String> ids) {
    for (Node node : NearUtils.safe(nodes)) {
      ids.add(node.identifier);
      collectIds(node.children, ids);
    }
  }

  private static List<BeaconNode> singleBeacons(List<BeaconNode> nodes) {
    List<BeaconNode> beacons = new ArrayList<>();
    for (BeaconNode node : nodes) {
      if (node.major != null && node.minor != null)
        beacons.add(node);
    }
    return beacons;
  }

  /**
   * The region's id is the node's; a missing major or minor matches any.
   */
  private static Region toRegion(BeaconNode node) {
    return new Region(node.identifier,
        Identifier.parse(node.proximityUUID),
        node.major != null ? Identifier.fromInt(node.major) : null,
        node.minor != null ? Identifier.fromInt(node.minor) : null);
  }
}
