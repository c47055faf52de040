package it.near.sdk.geopolis.radar.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import it.near.sdk.logging.NearLog;

/**
 * Event bus of the radar. Any part that has a context sends through a new instance; the instance
 * that has a listener receives everything, as an in-app broadcast, on the main thread.
 */
public class RadarEvents {

  private static final String TAG = "RadarEvents";
  private static final String ACTION = "it.near.sdk.geopolis.radar.events.RADAR_EVENT";
  private static final String EXTRA_KIND = "kind";
  private static final String EXTRA_NODE_ID = "node_id";
  private static final String EXTRA_EVENT = "event";
  private static final String EXTRA_LATITUDE = "latitude";
  private static final String EXTRA_LONGITUDE = "longitude";
  private static final String KIND_EVENT = "event";
  private static final String KIND_LOCATION = "location";
  private static final String KIND_BACKGROUND = "background";
  private static final String KIND_FOREGROUND = "foreground";

  private final Context context;
  private Listener listener;
  /**
   * Set while the app is in background: locations are dropped then, since the radar keeps no
   * geofences in background.
   */
  private boolean background;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      dispatch(intent);
    }
  };

  public RadarEvents(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * Starts receiving the radar events for this listener.
   */
  public void setListener(Listener listener) {
    if (this.listener == null) {
      IntentFilter filter = new IntentFilter(ACTION);
      if (Build.VERSION.SDK_INT >= 33)
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      else
        context.registerReceiver(receiver, filter);
    }
    this.listener = listener;
  }

  /**
   * Sends an event about a node: gf_enter, gf_exit, BT_REGION_ENTRY and BT_REGION_EXIT reach
   * {@link RadarListener#onBeaconRegionEvent}, any other one is forwarded as it is.
   */
  public void sendEvent(String nodeId, String event) {
    send(new Intent(ACTION)
        .putExtra(EXTRA_KIND, KIND_EVENT)
        .putExtra(EXTRA_NODE_ID, nodeId)
        .putExtra(EXTRA_EVENT, event));
  }

  public void sendLocation(double latitude, double longitude) {
    send(new Intent(ACTION)
        .putExtra(EXTRA_KIND, KIND_LOCATION)
        .putExtra(EXTRA_LATITUDE, latitude)
        .putExtra(EXTRA_LONGITUDE, longitude));
  }

  public void sendBackground() {
    send(new Intent(ACTION).putExtra(EXTRA_KIND, KIND_BACKGROUND));
  }

  public void sendForeground() {
    send(new Intent(ACTION).putExtra(EXTRA_KIND, KIND_FOREGROUND));
  }

  private void send(Intent intent) {
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  private void dispatch(Intent intent) {
    String kind = intent.getStringExtra(EXTRA_KIND);
    if (KIND_LOCATION.equals(kind)) {
      if (!background) {
        listener.onLocationUpdate(intent.getDoubleExtra(EXTRA_LATITUDE, 0),
            intent.getDoubleExtra(EXTRA_LONGITUDE, 0), callback(KIND_LOCATION));
      }
    } else if (KIND_BACKGROUND.equals(kind)) {
      background = true;
      listener.onBackground();
    } else if (KIND_FOREGROUND.equals(kind)) {
      background = false;
      listener.onForeground();
    } else if (KIND_EVENT.equals(kind)) {
      String nodeId = intent.getStringExtra(EXTRA_NODE_ID);
      String event = intent.getStringExtra(EXTRA_EVENT);
      if ("gf_enter".equals(event) || "gf_exit".equals(event)
          || "BT_REGION_ENTRY".equals(event) || "BT_REGION_EXIT".equals(event)) {
        listener.onBeaconRegionEvent(nodeId, event, callback(event + " " + nodeId));
      } else {
        listener.forwardEvent(nodeId, event);
      }
    }
  }

  private static Callback callback(final String what) {
    return new Callback() {
      @Override
      public void done() {
        NearLog.v(TAG, what + " handled");
      }
    };
  }

  /**
   * Receives the radar events.
   */
  public interface Listener extends RadarListener {
    /**
     * An event the radar passes on without handling it (the ranging events).
     */
    void forwardEvent(String nodeId, String eventType);
  }

  /**
   * Told when the handling of an event is over.
   */
  public interface Callback {
    void done();
  }
}
