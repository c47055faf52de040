/*
 * Stand-in for Google Play services' tasks API (play-services-tasks), which can't be had here:
 * the listener told a task's exception when the task fails.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
