package it.near.sdk.geopolis.radar;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import it.near.sdk.GlobalConfig;
import it.near.sdk.geopolis.BeaconMonitor;
import it.near.sdk.geopolis.GeofenceNode;
import it.near.sdk.geopolis.Node;
import it.near.sdk.geopolis.radar.events.RadarEvents;
import it.near.sdk.geopolis.radar.events.RadarListener;
import it.near.sdk.geopolis.radar.geo.DistanceCalculator;
import it.near.sdk.geopolis.radar.geo.GeofenceChecker;
import it.near.sdk.geopolis.radar.neighbors.NeighborFinder;
import it.near.sdk.geopolis.radar.nodes.GeofenceState;
import it.near.sdk.geopolis.radar.nodes.NodesListener;
import it.near.sdk.geopolis.radar.nodes.NodesManager;
import it.near.sdk.logging.NearLog;
import it.near.sdk.utils.NearUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * Central class between other radar classes.
 */
public class RadarController implements RadarEvents.Listener, RadarListener {

  /**
   * {@link TransitionCallback} implementation.
   */
  private TransitionCallback callback;

  /**
   * {@link it.near.sdk.geopolis.radar.GeofenceMonitor} instance.
   */
  private final GeofenceMonitor geofenceMonitor;
  /**
   * {@link RadarState} instance.
   */
  private final RadarState radarState;
  /**
   * {@link GeofenceScheduler} instance.
   */
  private final GeofenceScheduler scheduler;
  /**
   * {@link NodesManager} instance.
   */
  private final NodesManager source;
  /**
   * {@link NeighborFinder} instance.
   */
  private final NeighborFinder neighborFinder;
  /**
   * {@link BeaconMonitor} instance.
   */
  private final BeaconMonitor beaconMonitor;
  /**
   * {@link GeofenceChecker} instance.
   */
  private final GeofenceChecker geofenceChecker;
  /**
   * {@link RadarEvents} instance.
   */
  private final RadarEvents eventBus;


  /**
   * Builds the controller from the parts created in create().
   */
  public RadarController(NodesManager source, NeighborFinder neighborFinder,
                  GeofenceMonitor geofenceMonitor, RadarState radarState,
                  GeofenceChecker geofenceChecker,
                  GeofenceScheduler scheduler,
                  BeaconMonitor beaconMonitor,
                  RadarEvents eventBus) {
    this.source = source;
    this.neighborFinder = neighborFinder;
    this.geofenceMonitor = geofenceMonitor;
    this.radarState = radarState;
    this.geofenceChecker = geofenceChecker;
    this.scheduler = scheduler;
    this.beaconMonitor = beaconMonitor;
    this.eventBus = eventBus;
    // The controller registers itself as the event bus listener during construction.
    eventBus.setListener(this);
  }

  /**
   * Constructs a {@link RadarController} instance.
   *
   * @param context
   * @param source
   * @param globalConfig
   * @param eventBus
   */
  public static RadarController create(Context context, NodesManager source, GlobalConfig globalConfig, RadarEvents eventBus) {
    NeighborFinder neighborFinder = NeighborFinder.create(context, source, globalConfig);
    BeaconMonitor beaconMonitor = BeaconMonitor.create(context, globalConfig, source);

    return new RadarController(source,
        neighborFinder,
        GeofenceMonitor.create(context, source, beaconMonitor),
        RadarState.create(context),
    new GeofenceChecker(new DistanceCalculator()),
    new GeofenceScheduler(source, neighborFinder),
        beaconMonitor,
        eventBus);
  }

  /**
   * It's better for user to work with identifiers.
   *
   * @param nodes
   * @return
   */
  private List<String> toIdentifiers(List<Node> nodes) {
    List<String> identifiers = new ArrayList<>();
    for (Node node : NearUtils.safe(nodes))
      identifiers.add(node.identifier);
    return identifiers;
  }

  /**
   * Find node neighbors calling {@link NeighborFinder#findNeighbors(double, double, Node, NeighborFinder.Listener)} then update stored neighbor nodes.
   *
   * @param latitude
   * @param longitude
   * @param current
   * @param callback
   */
  private void queryNeighbors(double latitude, double longitude, Node current, final RadarEvents.Callback callback) {
    // node id string
    final String nodeId = current != null ? current.identifier : null;
    // get neighbors
    neighborFinder.findNeighbors(latitude, longitude, current, new NeighborFinder.Listener() {
      @Override
      public void onNeighborsFound(String eventType, List<Node> newNeighbors, boolean needCheck) {
        // When no check is needed, the stored state and geofences stay as they are.
        if (!needCheck) {
          //nothing to do here
          callback.done();
          return;
        }
        //nothing to update if there are no neighbors or their parent is not the current node
        if (newNeighbors.isEmpty() || (nodeId != null && !nodeId.equals(newNeighbors.get(0).parent.identifier))) {
          // Only the first neighbor's parent is compared with the current node. With no current
          // node, any non-empty result is applied.
          callback.done();
          return;
        }
        // create a new update object
        final GeofenceUpdate update = new GeofenceUpdate();
        //get neighbors currently stored
        GeofenceState currentGeofenceState = radarState.getGeofenceState();
        // Without a stored state, toRemove comes out empty and only additions are made.
        if (currentGeofenceState == null) {
          currentGeofenceState = new GeofenceState(null, Collections.<Node>emptyList());
        }
        // update with identifiers from current gf state
        update.toRemove = toIdentifiers(currentGeofenceState.neighbors);
        // ... same for new ids...
        update.toAdd = toIdentifiers(newNeighbors);
        // create and save current state for future updates
        currentGeofenceState.neighbors = newNeighbors;
        // This state object is changed before the update completes, but it is stored in
        // radarState only after the monitor reports success.
        update.state = currentGeofenceState;
        final GeofenceState updatedState = currentGeofenceState;

        geofenceMonitor.updateGeofences(update, new OnSuccessListener<Void>() {
          @Override
          public void onSuccess(Void aVoid) {
            // register new gf state
            radarState.setGeofenceState(updatedState);
            callback.done();
          }
        });
      }
    });
  }

  /**
   * The state is stored only when the monitor reports success. The monitor also reports success
   * after a failed removal or when location permission is missing.
   */
  private void applyGeofenceUpdate(final GeofenceUpdate update, final RadarEvents.Callback callback) {
    geofenceMonitor.updateGeofences(update, new OnSuccessListener<Void>() {
      @Override
      public void onSuccess(Void aVoid) {
        // register new gf state
        radarState.setGeofenceState(update.state);
        callback.done();
      }
    });
  }

  /**
   * Check if event type is 'node enter' or 'node exit' from geofence and dispatch event if found.
   *
   * @param event
   * @param currentState
   * @param nodeId
   * @param listener
   */
  private void dispatchGeofenceEvent(String event, GeofenceState currentState, String nodeId, GeofenceScheduler.UpdateListener listener) {
    // if a geofence has been entered
    if ("gf_enter".equals(event)) {
      scheduler.onGeofenceEnter(currentState.node, currentState.neighbors, nodeId, listener);
    }
    // if a geofence has been exited
    else if ("gf_exit".equals(event)) {
      scheduler.onGeofenceExit(currentState.node, currentState.neighbors, nodeId, listener);
    }
  }

  /**
   * Check if event type 'node enter' or 'node exit' inside a geofence, then dispatch event.
   *
   * @param nodes
   * @param event
   */
  private void dispatchNodeTransition(List<Node> nodes, String event) {
    // A null or empty node list dispatches nothing.
    if (nodes==null || nodes.isEmpty()) {
      return;
    }
    if ("gf_enter".equals(event)) {
      beaconMonitor.enterNodes(nodes);
    }
    else if ("gf_exit".equals(event)) {
      beaconMonitor.exitNodes(nodes);
    }
  }

  /**
   * @param node
   * @return the result of {@link GeofenceChecker} for the last known location, false if the node is not a geofence or the location is unknown.
   */
  private boolean isInsideGeofence(Node node) {
    // Nodes without an identifier never count as inside.
    if (node==null || node.identifier==null)
      return false;
    if (node instanceof GeofenceNode) {
      // get last known location
      Double latitude = radarState.getLatitude();
      Double longitude = radarState.getLongitude();
      // if location is known
      if (latitude!=null && longitude!=null) {
        // Uses the last stored location, which may be older than the current one.
        return geofenceChecker.isInside(latitude, longitude, (GeofenceNode) node);
      }
    }
    return false;
  }

  private void refreshNeighbors(final double latitude, final double longitude, final RadarEvents.Callback callback) {
    // Neighbors are searched with no current node, and needCheck is ignored, so the update is
    // always applied. geofenceUpdate.state must be non-null.
    scheduler.requestUpdate(new GeofenceScheduler.UpdateListener() {
      @Override
      public void onUpdate(final GeofenceUpdate geofenceUpdate) {
        neighborFinder.findNeighbors(latitude, longitude, null, new NeighborFinder.Listener() {
          @Override
          public void onNeighborsFound(String eventType, List<Node> newNeighbors, boolean needCheck) {
            geofenceUpdate.toAdd = toIdentifiers(newNeighbors);
            geofenceUpdate.state.neighbors = newNeighbors;
            applyGeofenceUpdate(geofenceUpdate, callback);
          }
        });
      }
    });
  }

  public void setCallback(TransitionCallback callback) {
    this.callback = callback;
  }

  @Override
  public void forwardEvent(String nodeId, String eventType) {
    // setCallback must be called before any event arrives, because callback is used without a null
    // check.
    callback.onTransition(nodeId, eventType);
  }

  public void start() {
    // Starting twice only logs; the started flag guards the whole start sequence.
    if(radarState.isStarted()) {
      NearLog.d("GeopolisRadar", "Radar already started");
      return;
    }
    radarState.setStarted(true);
    beaconMonitor.start();
    startMonitoring();
  }

  public void stop() {
    // clear current gf from radarState
    radarState.setStarted(false);
    radarState.clearGeofenceState();
    // remove event receiver and geofences
    geofenceMonitor.clearGeofences();
    neighborFinder.stop();
  }


  /**
   * Handle location change, refreshing neighbors if a refresh is pending.
   * @param latitude
   * @param longitude
   * @param callback
   */
  @Override
  public void onLocationUpdate(double latitude, double longitude, final RadarEvents.Callback callback) {
    //store coordinates with last location time fix.
    radarState.setLocation(latitude, longitude);
    //get current neighbors
    GeofenceState currentGeofenceState = radarState.getGeofenceState();
    //check if a refresh has been planned
    if (radarState.isRefreshPending()) {
      //mark no refresh is planned anymore
      radarState.setRefreshPending(false);
      // fetch new neighbors
      refreshNeighbors(latitude, longitude, callback);
    }
    else
      //check for new neighbors given new coordinates
      queryNeighbors(latitude, longitude, currentGeofenceState!=null ? currentGeofenceState.node : null, callback);
  }

  /**
   * Handle app going background. Clears the current geofence state and removes geofences.
   */
  @Override
  public void onBackground() {
    // clear current gf from radarState
    radarState.clearGeofenceState();
    // remove event receiver and geofences
    geofenceMonitor.clearGeofences();
  }

  /**
   * Handle app returning to foreground. Checks whether a previous Radar session was active, if so start it.
   */
  @Override
  public void onForeground() {
    // Monitoring resumes only if the radar was started before going to background.
    resumeIfNeeded();
  }

  /**
   * Sends a geofence exit event for the currently associated node when the last known location is outside its geofence.
   */
  @Override
  public void onLeaveRegion() {
    // place or area node currently associated
    GeofenceState state = radarState.getGeofenceState();
    // if a state is currently associated
    if (state!=null && state.node!=null) {
      // check related geofence
      if (!isInsideGeofence(state.node)) {
        // An exit is sent only once the last known location is outside the node's geofence.
        // Nodes that are not geofences, or an unknown location, count as outside.
        eventBus.sendEvent(state.node.identifier, "gf_exit");
      }
    }
  }

  @Override
  public void onBeaconRegionEvent(String regionId, final String eventType, final RadarEvents.Callback callback) {
    // Beacon events are forwarded for the region node and its children, and end here.
    if (beaconMonitor.handlesEvent(eventType)) {
      Node directNode = source.getRegionNode(regionId);
      if (directNode != null && directNode.identifier!=null) {
        this.forwardEvent(directNode.identifier, eventType);
      }
      if (directNode!=null && directNode.children!=null) {
        // Event names are compared as exact strings.
        if("BT_REGION_ENTRY".equals(eventType)) {
          beaconMonitor.enterNodes(directNode.children);
        } else if("BT_REGION_EXIT".equals(eventType)) {
          beaconMonitor.exitNodes(directNode.children);
        }
      }
      callback.done();
      return;
    }

    GeofenceState currentState = radarState.getGeofenceState();
    // if no geofence active we don't care about this event
    if (currentState == null) {
      callback.done();
      return;
    }
    // if node is not part of the currently active state
    if (!currentState.containsNode(regionId)) {
      callback.done();
      return;
    }
    // ignore events that the current state doesn't accept
    if(!currentState.accepts(regionId, eventType)) {
      callback.done();
      return;
    }
    Node current = source.getNode(regionId);
    // if node can be retrieved from regionId
    if(current != null) {
      // The node event is forwarded before its children and before any geofence update.
      this.forwardEvent(current.identifier, eventType);
      dispatchNodeTransition(current.children, eventType);
      //geofenceEvent case
      dispatchGeofenceEvent(eventType, currentState, current.identifier, new GeofenceScheduler.UpdateListener() {
        @Override
        public void onUpdate(final GeofenceUpdate update) {
          final Double lastLat = radarState.getLatitude();
          final Double lastLon = radarState.getLongitude();
          // nothing to update without an update or a known location
          if (update==null || lastLat == null || lastLon == null) {
            callback.done();
            return;
          }
          // Neighbors are searched from the update's node at the last known location.
          neighborFinder.findNeighbors(lastLat, lastLon, update.state.node, new NeighborFinder.Listener() {
            @Override
            public void onNeighborsFound(String eventType, List<Node> newNeighbors, boolean needCheck) {
              update.toAdd = toIdentifiers(newNeighbors);
              update.state.neighbors = newNeighbors;
              applyGeofenceUpdate(update, callback);
            }
          });
        }
      });
      // Return here, because done() is called by the update chain.
      return;
    }
    callback.done();
  }

  /**
   * Starts Radar re-computing also neighboring regions etc.
   */
  private void startMonitoring() {
    // log
    NearLog.d("GeopolisRadar", "start Monitoring From The Top");
    // start the beacon neighbors finder
    neighborFinder.start();
    // fetch the most external content updated
    source.refreshNodes(new NodesListener() {

      @Override
      public void onNodesRefreshed(final List<Node> areas, boolean hasChanged) {
        // remove all geofences
        geofenceMonitor.removeAllGeofences(new OnCompleteListener<Void>() {
          // Everything below waits for the removal to complete, successful or not, so new
          // geofences are added only after the old ones are cleared.
          @Override
          public void onComplete(Task<Void> task) {
            // stop any geofence update action
            geofenceMonitor.stopScheduling();
            // if location has been provided
            if(radarState.getLatitude()!=null && radarState.getLongitude()!=null) {
              // The empty callback means the result of this refresh is not observed.
              refreshNeighbors(radarState.getLatitude(), radarState.getLongitude(), new RadarEvents.Callback() {
                @Override
                public void done() {

                }
              });
            }
            // flag that refresh is to be done ASAP
            else {
              // The next onLocationUpdate sees this flag and calls refreshNeighbors.
              radarState.setRefreshPending(true);
            }
          }
        });
      }
    });
  }

  /**
   * Restart monitoring if its started.
   */
  public void restartMonitoring() {
    // Same check as resumeIfNeeded; a stopped radar is not restarted.
    if(radarState.isStarted())
      startMonitoring();
  }

  /**
   * Start monitoring again if Radar is started.
   */
  private void resumeIfNeeded() {
    if(radarState.isStarted())
      startMonitoring();
  }


  public void attachApplication(Application app) {
    geofenceMonitor.attachApplication(app);
  }

  public interface TransitionCallback {
    void onTransition(String nodeId, String eventType);
  }
}
