package it.near.sdk;

/**
 * SDK-wide settings, shared by the manager and the radar.
 */
public class GlobalConfig {

  /**
   * Icons of the proximity and push notifications, as drawable resource ids.
   */
  int proximityNotificationIcon;
  int pushNotificationIcon;

}
