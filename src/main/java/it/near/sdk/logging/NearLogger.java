package it.near.sdk.logging;

/**
 * Receives the SDK's log lines, see {@link NearLog#setLogger(NearLogger)}.
 */
public interface NearLogger {

  void v(String tag, String msg);

  void d(String tag, String msg);
}
