/*
 * Stand-in for Google Play services' tasks API (play-services-tasks), which can't be had here:
 * the maker of tasks that have already succeeded, as the stand-in clients answer their calls.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result);
    }
}
