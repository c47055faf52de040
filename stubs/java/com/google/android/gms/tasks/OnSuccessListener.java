/*
 * Stand-in for Google Play services' tasks API (play-services-tasks), which can't be had here:
 * the listener told a task's result when the task succeeds.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
