/*
 * Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which can't be had here:
 * the crash-reporting kit. Set up by Fabric.with, it catches every uncaught exception, logs it
 * under the tag "Crashlytics" (there is no crash server to send it to) and hands it on to the
 * handler that was there before.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    @Override
    protected Void doInBackground() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("Crashlytics", "Crash in thread " + thread.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
        return null;
    }
}
