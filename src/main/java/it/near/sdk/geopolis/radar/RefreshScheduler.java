package it.near.sdk.geopolis.radar;

import android.app.job.JobScheduler;
import android.content.Context;

/**
 * The job that refreshes the geofences later on, known by its id. Nothing in the radar schedules
 * it yet; the monitor stops it once geofences are registered and cancels it when they are removed.
 */
public class RefreshScheduler {

  static final int REFRESH_JOB_ID = 0x4e454152;

  private final JobScheduler jobScheduler;

  RefreshScheduler(JobScheduler jobScheduler) {
    this.jobScheduler = jobScheduler;
  }

  public static RefreshScheduler create(Context context) {
    return new RefreshScheduler((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE));
  }

  public void stopScheduling() {
    jobScheduler.cancel(REFRESH_JOB_ID);
  }

  public void cancel() {
    jobScheduler.cancel(REFRESH_JOB_ID);
  }
}
