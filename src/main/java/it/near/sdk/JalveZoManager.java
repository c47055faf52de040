package it.near.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import it.near.sdk.geopolis.radar.RadarController;
import it.near.sdk.geopolis.radar.events.RadarEvents;
import it.near.sdk.geopolis.radar.nodes.NodesManager;
import it.near.sdk.logging.NearLog;
import it.near.sdk.operation.JalveZoUserProfile;
import it.near.sdk.reactions.couponplugin.CouponListener;
import it.near.sdk.reactions.couponplugin.model.Coupon;

import java.util.List;
import java.util.Map;

/**
 * Entry point of the SDK. {@link #init(Context, String)} must run once, when the application is
 * created, before any {@link #getInstance()}.
 */
public class JalveZoManager {

  private static final String TAG = "JalveZoManager";
  private static final String PREFS_NAME = "it.near.sdk.profile";
  private static final String KEY_PROFILE_ID = "profile_id";

  private static JalveZoManager instance;

  private final Context context;
  private final NearBackend backend;
  final GlobalConfig globalConfig = new GlobalConfig();
  private RadarController radar;

  /**
   * Only logs the outcome of the calls whose answer nobody waits for.
   */
  private final NearBackend.Callback logCallback = new NearBackend.Callback() {
    @Override
    public void onSuccess(String body) {
      NearLog.v(TAG, "sent: " + body);
    }

    @Override
    public void onError(String message) {
      NearLog.d(TAG, "not sent: " + message);
    }
  };

  private JalveZoManager(Context context, String backendUrl) {
    this.context = context;
    this.backend = new NearBackend(backendUrl);
  }

  /**
   * @param backendUrl address of the SDK backend, ending with '/'.
   */
  public static void init(Context context, String backendUrl) {
    instance = new JalveZoManager(context.getApplicationContext(), backendUrl);
  }

  public static JalveZoManager getInstance() {
    return instance;
  }

  public void setProximityNotificationIcon(int icon) {
    globalConfig.proximityNotificationIcon = icon;
  }

  public void setPushNotificationIcon(int icon) {
    globalConfig.pushNotificationIcon = icon;
  }

  /**
   * Sets the profile the SDK works for; it is kept across restarts.
   */
  public void setProfileId(String profileId) {
    preferences().edit().putString(KEY_PROFILE_ID, profileId).apply();
  }

  /**
   * Answers at once with the stored profile id, or with an error when there is none.
   */
  public void getProfileId(JalveZoUserProfile.ProfileFetchListener listener) {
    String profileId = profileId();
    if (profileId != null) listener.onProfileId(profileId);
    else listener.onError("No profile id");
  }

  /**
   * Downloads the coupons of the current profile. Any failure, and a missing profile, ends in
   * {@link CouponListener#onCouponDownloadError(String)}.
   */
  public void getCoupons(final CouponListener listener) {
    String profileId = profileId();
    if (profileId == null) {
      listener.onCouponDownloadError("No profile id");
      return;
    }
    backend.get("profiles/" + profileId + "/coupons", new NearBackend.Callback() {
      @Override
      public void onSuccess(String body) {
        CouponsResponse response = null;
        try {
          response = new Gson().fromJson(body, CouponsResponse.class);
        } catch (JsonParseException e) {
          NearLog.d(TAG, "Bad coupons JSON: " + e);
        }
        if (response == null || response.coupons == null) {
          listener.onCouponDownloadError("Bad coupons response");
          return;
        }
        listener.onCouponsDownloaded(response.coupons);
      }

      @Override
      public void onError(String message) {
        listener.onCouponDownloadError(message);
      }
    });
  }

  public void setUserData(String key, String value) {
    JsonObject data = new JsonObject();
    data.addProperty(key, value);
    sendUserData(data.toString());
  }

  public void setBatchUserData(Map<String, String> valuesMap) {
    sendUserData(new Gson().toJson(valuesMap));
  }

  /**
   * The data is merged into the current profile's data on the backend. Without a profile nothing
   * is sent.
   */
  private void sendUserData(String json) {
    String profileId = profileId();
    if (profileId == null) {
      NearLog.d(TAG, "No profile id, user data not sent");
      return;
    }
    backend.post("profiles/" + profileId + "/data", json, logCallback);
  }

  /**
   * Creates the radar on the first call, then starts it. Every transition is sent to the backend
   * for the current profile.
   */
  public void startRadar() {
    if (radar == null) {
      radar = RadarController.create(context, new NodesManager(context, backend), globalConfig, new RadarEvents(context));
      radar.setCallback(new RadarController.TransitionCallback() {
        @Override
        public void onTransition(String nodeId, String eventType) {
          JsonObject transition = new JsonObject();
          transition.addProperty("profile_id", profileId());
          transition.addProperty("node_id", nodeId);
          transition.addProperty("event", eventType);
          backend.post("transitions", transition.toString(), logCallback);
        }
      });
      radar.attachApplication((Application) context);
    }
    radar.start();
  }

  private String profileId() {
    return preferences().getString(KEY_PROFILE_ID, null);
  }

  private SharedPreferences preferences() {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  private static class CouponsResponse {
    List<Coupon> coupons;
  }
}
