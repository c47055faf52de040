package it.near.sdk.geopolis.radar.neighbors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import it.near.sdk.GlobalConfig;
import it.near.sdk.geopolis.GeofenceNode;
import it.near.sdk.geopolis.Node;
import it.near.sdk.geopolis.radar.events.RadarEvents;
import it.near.sdk.geopolis.radar.geo.DistanceCalculator;
import it.near.sdk.geopolis.radar.nodes.NodesManager;
import it.near.sdk.logging.NearLog;
import it.near.sdk.utils.NearUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the nodes to watch as geofences around a location, and feeds the radar with the device's
 * locations.
 */
public class NeighborFinder {

  private static final String TAG = "NeighborFinder";
  static final String NEIGHBORS_CHANGED = "neighbors_changed";
  static final String NEIGHBORS_UNCHANGED = "neighbors_unchanged";
  /**
   * Most geofence nodes taken around a location; the platform allows 100 geofences per app.
   */
  static final int MAX_NEIGHBORS = 20;
  private static final long MIN_TIME = 10000;
  private static final float MIN_DISTANCE = 20;

  private final Context context;
  private final NodesManager nodesManager;
  private final LocationManager locationManager;
  private final RadarEvents events;
  private final DistanceCalculator calculator;
  /**
   * Ids of the neighbors found last, to tell whether they changed.
   */
  private Set<String> lastIds;

  private final LocationListener locationListener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      events.sendLocation(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
  };

  NeighborFinder(Context context, NodesManager nodesManager, LocationManager locationManager,
                 RadarEvents events, DistanceCalculator calculator) {
    this.context = context;
    this.nodesManager = nodesManager;
    this.locationManager = locationManager;
    this.events = events;
    this.calculator = calculator;
  }

  public static NeighborFinder create(Context context, NodesManager nodesManager, GlobalConfig globalConfig) {
    return new NeighborFinder(context, nodesManager,
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE),
        new RadarEvents(context), new DistanceCalculator());
  }

  /**
   * Asks the device for location updates from GPS and network; each one goes to the radar through
   * {@link RadarEvents}. Asking again replaces the earlier request. Without fine location
   * permission nothing is asked.
   */
  public void start() {
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      NearLog.d(TAG, "No location permission, no location updates");
      return;
    }
    List<String> providers = locationManager.getAllProviders();
    for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      if (providers.contains(provider))
        locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, locationListener, Looper.getMainLooper());
    }
  }

  /**
   * Stops the location updates asked by {@link #start()}.
   */
  public void stop() {
    locationManager.removeUpdates(locationListener);
  }

  /**
   * Neighbors are the geofence nodes among the roots (with no current node) or among the children
   * of the current node, the nearest {@link #MAX_NEIGHBORS} to the location by the distance to
   * their border, nearest first; the current node comes last, so that leaving it is noticed.
   * needCheck tells whether they differ from the ones found last.
   */
  public void findNeighbors(final double latitude, final double longitude, Node current, Listener listener) {
    List<GeofenceNode> geofences = new ArrayList<>();
    for (Node node : NearUtils.safe(current == null ? nodesManager.getNodes() : current.children)) {
      if (node instanceof GeofenceNode)
        geofences.add((GeofenceNode) node);
    }
    Collections.sort(geofences, new Comparator<GeofenceNode>() {
      @Override
      public int compare(GeofenceNode a, GeofenceNode b) {
        return Double.compare(borderDistance(latitude, longitude, a), borderDistance(latitude, longitude, b));
      }
    });
    List<Node> neighbors = new ArrayList<Node>(geofences.subList(0, Math.min(MAX_NEIGHBORS, geofences.size())));
    if (current != null)
      neighbors.add(current);

    Set<String> ids = new HashSet<>();
    for (Node node : neighbors)
      ids.add(node.identifier);
    boolean needCheck = !ids.equals(lastIds);
    lastIds = ids;
    listener.onNeighborsFound(needCheck ? NEIGHBORS_CHANGED : NEIGHBORS_UNCHANGED, neighbors, needCheck);
  }

  private double borderDistance(double latitude, double longitude, GeofenceNode node) {
    return calculator.distance(latitude, longitude, node.latitude, node.longitude) - node.radius;
  }

  public interface Listener {
    /**
     * @param eventType {@link #NEIGHBORS_CHANGED} or {@link #NEIGHBORS_UNCHANGED}
     * @param neighbors the neighbors, nearest first
     * @param needCheck whether they differ from the ones found last
     */
    void onNeighborsFound(String eventType, List<Node> neighbors, boolean needCheck);
  }
}
