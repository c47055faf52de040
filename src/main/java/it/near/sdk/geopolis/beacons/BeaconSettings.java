package it.near.sdk.geopolis.beacons;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.service.RangedBeacon;

/**
 * Class used to configure the beacon detection library.
 */
public class BeaconSettings {
  /**
   * Disable library logs for beacon detection.
   */
  public void disableLogging() {
    // Loggers.empty() replaces the library's logger for the whole process, so logging stays off
    // until another logger is set.
    LogManager.setLogger(Loggers.empty());
  }

  /**
   * Sets the amount of time that will be used to average ranging samples for a particular beacon.  If no new
   * distance samples are received within this timeframe, the beacon is considered to be out of
   * range, and subsequent samples will not be averaged.

   * @param millis sample expiration in milliseconds.
   */
  public void setSampleExpiration(int millis) {
    // This is a static setting, so it applies to every ranged beacon in the process.
    RangedBeacon.setSampleExpirationMilliseconds(millis);
  }

  /**
   * Sets the period how long to wait until a beacon goes out of range.
   *
   * @param millis miliseconds to wait until a beacon goes out of range.
   */
  public void setRegionExitPeriod(long millis) {
    // Also static, so it applies to every region this process monitors.
    BeaconManager.setRegionExitPeriod(millis);
  }
}
