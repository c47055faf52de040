/*
 * Stand-in for Google Play services' tasks API (play-services-tasks), which can't be had here:
 * the listener told when a task completes, successfully or not.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
