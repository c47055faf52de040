package com.jalvezo.freeluna;

import a.a.a.a.c_2;

import android.support.c.b_2;

import com.crashlytics.android.Crashlytics;
import com.jalvezo.freeluna.utils.FreeLunaLogger;

import it.near.sdk.JalveZoManager;
import it.near.sdk.logging.NearLog;

import org.jetbrains.annotations.Nullable;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Sets up crash reporting, default fonts and JalveZo notification icons once, when the process
 * starts.
 */
public final class FreeLuna extends b_2 {

    private static FreeLuna instance;
    public static final Companion Companion = new Companion();

    @Override
    public void onCreate() {
        super.onCreate();

        c_2.a(this, new Crashlytics());

        // Lets views choose a font through the fontPath attribute.
        CalligraphyConfig.initDefault(
                new CalligraphyConfig.Builder()
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );
        // Published only after crash reporting and fonts are set up.
        Companion.setInstance(this);

        JalveZoManager.getInstance().setProximityNotificationIcon(R.drawable.ic_notification_icon);
        JalveZoManager.getInstance().setPushNotificationIcon(R.drawable.ic_notification_icon);

        NearLog.setLogger(new FreeLunaLogger());
    }

    public static final class Companion {

        private Companion() {
        }

        private void setInstance(FreeLuna me) {
            instance = me;
        }

        /**
         * Null until onCreate has run.
         */
        @Nullable
        public synchronized FreeLuna getInstance() {
            return instance;
        }
    }

}
