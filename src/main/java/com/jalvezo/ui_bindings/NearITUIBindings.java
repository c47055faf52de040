package com.jalvezo.ui_bindings;

import android.content.Context;

import com.jalvezo.ui_bindings.permissions.PermissionRequestActivity;

/**
 * Entry point of the UI bindings: builds the Intents of their screens.
 */
public class NearITUIBindings {

    private final Context context;

    private NearITUIBindings(Context context) {
        this.context = context;
    }

    public static NearITUIBindings getInstance(Context context) {
        return new NearITUIBindings(context);
    }

    /**
     * Without options the request asks for fine location and Bluetooth and shows its layout.
     */
    public PermissionRequestActivity.IntentBuilder createPermissionRequestIntentBuilder() {
        return new PermissionRequestActivity.IntentBuilder(context);
    }
}
