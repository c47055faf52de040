package it.near.sdk.logging;

/**
 * SDK logging. Lines go to the logger set by the app; with none set, nothing is logged.
 */
public class NearLog {

  private static NearLogger logger;

  public static void setLogger(NearLogger logger) {
    NearLog.logger = logger;
  }

  public static void v(String tag, String msg) {
    if (logger != null) logger.v(tag, msg);
  }

  public static void d(String tag, String msg) {
    if (logger != null) logger.d(tag, msg);
  }
}
