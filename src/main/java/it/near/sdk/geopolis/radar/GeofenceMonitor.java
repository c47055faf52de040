package it.near.sdk.geopolis.radar;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import it.near.sdk.geopolis.BeaconMonitor;
import it.near.sdk.geopolis.GeofenceNode;
import it.near.sdk.geopolis.Node;
import it.near.sdk.geopolis.radar.events.NearGeofenceTransBroadcastReceiver;
import it.near.sdk.geopolis.radar.nodes.NodesManager;
import it.near.sdk.logging.NearLog;
import it.near.sdk.utils.NearUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * Class responsible for using geofence api to detect when a certain state is entered or exited.
 *
 */
public class GeofenceMonitor {

  private final GeofencingClient client;
  private final NodesManager source;
  private final GeofenceStateStore stateStore;
  private final BeaconMonitor beaconMonitor;
  private final RefreshScheduler scheduler;
  private Context appContext;
  private PendingIntent pendingIntent;

  GeofenceMonitor(GeofencingClient client,
                  NodesManager source,
                  BeaconMonitor beaconMonitor,
                  GeofenceStateStore stateStore,
                  RefreshScheduler scheduler, Context appContext) {
    this.client = client;
    this.source = source;
    this.beaconMonitor = beaconMonitor;
    this.scheduler = scheduler;
    this.stateStore = stateStore;
    this.appContext = appContext;
  }

  /**
   * Build a new geofence with TRANSITION_ENTER and TRANSITION_EXIT transition types.
   *
   * @param node
   * @return
   */
  private Geofence toGeofence(GeofenceNode node) {
    // The request id is the node identifier. The state store saves these ids and
    // removeGeofences(ids) matches on them. A null radius throws here.
    return new Geofence.Builder()
        .setRequestId(node.identifier)
        .setCircularRegion(node.latitude, node.longitude, node.radius.floatValue())
        .setExpirationDuration(Geofence.NEVER_EXPIRE)
        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
        .build();
  }

  /**
   * Default failure listener used while trying to make some operations.
   *
   * @param msg - message to print (useful for debug reasons)
   * @return
   */
  private static OnFailureListener errorListener(final String msg) {
    // This listener only logs, and with a null msg it does nothing at all.
    return new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        if (msg != null)
          NearLog.d("GeoFenceMonitor", msg);
      }
    };
  }

  /**
   * Build a {@link it.near.sdk.geopolis.radar.GeofenceMonitor}.
   *
   * @param context
   * @param source
   * @param beaconMonitor
   * @return
   */
  public static GeofenceMonitor create(Context context, NodesManager source, BeaconMonitor beaconMonitor) {
    GeofencingClient client = LocationServices.getGeofencingClient(context);
    GeofenceStateStore stateStore = GeofenceStateStore.open(context);
    return new GeofenceMonitor(client, source, beaconMonitor, stateStore, RefreshScheduler.create(context), context);
  }

  /**
   * Build a list of {@link Geofence} objects from ids.
   * Currently calls {@link it.near.sdk.geopolis.radar.GeofenceMonitor#toGeofence(GeofenceNode)}
   *
   * @param ids
   * @return
   */
  private List<Geofence> buildGeofences(List<String> ids) {
    List<Geofence> geofences = new ArrayList<>();
    for (String id : NearUtils.safe(ids)) {
      Node node = source.getNode(id);
      // Unknown ids and non-geofence nodes are skipped, so the result can be shorter than ids.
      if (node != null && node instanceof GeofenceNode) {
        geofences.add(toGeofence((GeofenceNode) node));
      }
    }
    return geofences;
  }

  /**
   * Remove an amount of geofences.
   *
   * @param ids
   * @param onSuccess
   * @param failureListener
   */
  private void removeGeofences(List<String> ids, final OnSuccessListener<Void> onSuccess, OnFailureListener failureListener) {
    // onSuccess runs from the complete listener, so it fires after a failed removal as well. The
    // failure listener then also runs.
    client.removeGeofences(ids)
        .addOnCompleteListener(new OnCompleteListener<Void>() {
          @Override
          public void onComplete(Task<Void> task) {
            onSuccess.onSuccess(null);
          }
        })
        .addOnFailureListener(failureListener == null ? defaultErrorListener() : failureListener);
  }

  /**
   * Build a {@link GeofencingRequest} containing given geofences.
   *
   * @param fences
   * @return
   */
  private GeofencingRequest buildRequest(List<Geofence> fences) {
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
    // Notify immediately if the device is already inside the geofence
    builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);
    // Add the geofences that you want to add
    builder.addGeofences(fences);
    // Return a GeofencingRequest.
    return builder.build();
  }

  private void addGeofences(final List<Geofence> geofences, final OnSuccessListener<Void> onSuccess, OnFailureListener failureListener) {

    // Without fine location permission nothing is registered, yet onSuccess still runs. Callers
    // therefore continue as if the geofences were added. stopScheduling is not reached on this
    // path.
    if(ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      onSuccess.onSuccess(null);
      return;
    }


    // An empty list never reaches the client but still reports success.
    if (geofences.isEmpty()) {
      onSuccess.onSuccess(null);
    }
    else {
      GeofencingRequest req = buildRequest(geofences);
      client.addGeofences(req, getPendingIntent())
          .addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
              //Save geofence ids
              List<String> ids = stateStore.loadIds();
              for (Geofence f : geofences) {
                // Appended ids may repeat stored ones; saveIds collapses them.
                ids.add(f.getRequestId());
              }
              stateStore.saveIds(ids);

              onSuccess.onSuccess(null);
            }
          })
          .addOnFailureListener(
              failureListener != null ? failureListener :
                  errorListener("Error adding geofences")
          );
    }
    // This runs as soon as the request is issued, before its result arrives.
    stopScheduling();
  }

  private PendingIntent getPendingIntent() {
    // The intent is cached so that every add and removeAllGeofences use the same PendingIntent.
    // Removal by PendingIntent matches only geofences registered with it.
    if (pendingIntent != null) {
      return pendingIntent;
    }
    Intent intent = new Intent(appContext, NearGeofenceTransBroadcastReceiver.class);
    pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    return pendingIntent;
  }

  private static OnFailureListener defaultErrorListener() {
    return errorListener(null);
  }

  public void stopScheduling() {
    scheduler.stopScheduling();
  }

  public void attachApplication(Application app) {
    beaconMonitor.attachApplication(app);
  }

  /**
   * The stored ids are cleared before the client call, whatever its outcome. onComplete fires on
   * both success and failure.
   */
  public void removeAllGeofences(OnCompleteListener<Void> onComplete) {
    //clear saved geofence ids
    stateStore.saveIds(Collections.<String>emptyList());
    //ask to remove all geofences registered with this pendingIntent
    client.removeGeofences(getPendingIntent())
        .addOnSuccessListener(new OnSuccessListener<Void>() {
          @Override
          public void onSuccess(Void aVoid) {
          }
        })
        .addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
          }
        })
        .addOnCompleteListener(onComplete);

    // Beacon monitoring and the scheduler are stopped at once, without waiting for the removal.
    beaconMonitor.stop();
    scheduler.cancel();
  }

  /**
   * Remove old geofences and start adding new ones.
   *
   * @param update
   * @param onSuccess
   */
  public void updateGeofences(GeofenceUpdate update, final OnSuccessListener<Void> onSuccess) {
    // Geofences are built now, from the nodes known at call time.
    final List<Geofence> geofences = buildGeofences(update.toAdd);
    final List<String> ids = update.toRemove;
    NearLog.d("GeoFenceMonitor", update.toString());
    // Adding waits until removal completes, so removing an id that is also in toAdd cannot undo
    // the new registration.
    if (ids != null && !ids.isEmpty()) {
      removeGeofences(ids, new OnSuccessListener<Void>() {
        @Override
        public void onSuccess(Void aVoid) {
          //remove the old ids from the stored ones
          List<String> currentIds = stateStore.loadIds();
          // removeAll drops every occurrence of each removed id.
          currentIds.removeAll(ids);
          stateStore.saveIds(currentIds);
          //save just added geofences
          addGeofences(geofences, onSuccess, null);
        }
      }, null);
    }
    else {
      addGeofences(geofences, onSuccess, null);
    }
  }

  /**
   * removes all geofences and stop listening to their change events.
   */
  public void clearGeofences() {
    removeAllGeofences(new OnCompleteListener<Void>() {
      @Override
      public void onComplete(Task<Void> task) {
        NearLog.v("GeoFenceMonitor", "All gf removed");
      }
    });
    beaconMonitor.stop();
  }
}
