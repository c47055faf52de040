/*
 * Application subclass that runs one-time setup in onCreate and makes the running instance
 * available through a static accessor backed by Companion.
 */
package com.jalvezo.freeluna;

import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.jalvezo.freeluna.utils.FreeLunaLogger;

import io.fabric.sdk.android.Fabric;

import it.near.sdk.JalveZoManager;
import it.near.sdk.logging.NearLog;

import org.jetbrains.annotations.Nullable;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Sets up crash reporting, default fonts and JalveZo notification icons once, when the process
 * starts.
 */
public final class FreeLuna extends MultiDexApplication {

    private static FreeLuna instance;
    public static final Companion Companion = new Companion();

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before the rest of the setup, so crashes later in onCreate can be reported.
        Fabric.with(this, new Crashlytics());

        CalligraphyConfig.initDefault(
                new CalligraphyConfig.Builder()
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );
        // Until this line runs, getInstance returns null.
        Companion.setInstance(this);

        // The SDK endpoint comes from a string resource, so it can vary per build without code
        // changes.
        JalveZoManager.init(this, getString(R.string.jalvezo_sdk_endpoint));

        JalveZoManager.getInstance().setProximityNotificationIcon(R.drawable.ic_notification_icon);
        JalveZoManager.getInstance().setPushNotificationIcon(R.drawable.ic_notification_icon);

        // Sends the SDK's log output to the app's own logger.
        NearLog.setLogger(new FreeLunaLogger());
    }

    @Nullable
    public static FreeLuna getInstance() {
        return Companion.getInstance();
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Private, so only onCreate in the enclosing class can set the instance.
         */
        private void setInstance(FreeLuna me) {
            instance = me;
        }

        @Nullable
        public synchronized FreeLuna getInstance() {
            return instance;
        }
    }

}
