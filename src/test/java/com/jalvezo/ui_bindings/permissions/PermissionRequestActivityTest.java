/*
 * Starts PermissionRequestActivity in two setups and checks the result code it finishes with.
 * answerLocation builds the invisible, no-beacon request through NearITUIBindings, answers the
 * location prompt and reads the result. answerBluetooth starts PermissionsActivity from its
 * default intent, answers the Bluetooth enable request if one was launched, and reads the result.
 * start also counts the views under content: 0 in invisible mode, 1 when the layout is shown.
 */
package com.jalvezo.ui_bindings.permissions;

import static android.app.Activity.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.ViewGroup;

import com.jalvezo.freeluna.permissions.PermissionsActivity;
import com.jalvezo.ui_bindings.NearITUIBindings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

/** The permission request finishes OK only when what it asked for was granted. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String location = android.Manifest.permission.ACCESS_FINE_LOCATION;

    private <T extends PermissionRequestActivity> T start(Class<T> type, Intent intent, int layoutViews) {
        // setup runs create, start and resume, so the permission request has been made by the time
        // the activity is returned.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        assertEquals(layoutViews, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        return activity;
    }

    /** As the main screen asks: location only, no layout. */
    private int answerLocation(int grant) {
        PermissionRequestActivity activity = start(PermissionRequestActivity.class, NearITUIBindings.getInstance(app)
                .createPermissionRequestIntentBuilder().noBeacon().invisibleLayoutMode().build(), 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must ask for fine location alone.
        assertArrayEquals(new String[] {location}, request.requestedPermissions);
        // The grant is passed back as the system would pass it, and the activity must finish
        // whether it was granted or denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void grantedLocationGivesOkAndDeniedDoesNot() {
        assertEquals(RESULT_OK, answerLocation(PERMISSION_GRANTED));
        assertEquals(RESULT_CANCELED, answerLocation(PERMISSION_DENIED));
    }

    /** The defaults, location granted: layout shown and Bluetooth asked for while off. */
    private int answerBluetooth(int result) {
        // PermissionsActivity passes the type bound, so it is a PermissionRequestActivity started
        // from its own default intent.
        ShadowActivity shadow = shadowOf(start(PermissionsActivity.class, PermissionsActivity.Companion.createIntent(app), 1));
        Intent asked = shadow.getNextStartedActivity();
        // No Bluetooth request is started when Bluetooth is already on; the result then depends on
        // the permission state alone.
        if (asked != null) {
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
            shadow.receiveResult(asked, result, null);
        }
        return shadow.getResultCode();
    }

    @Test
    public void bluetoothTurnedOnOrAlreadyOnGivesOkAndRefusedDoesNot() {
        shadowOf(app).grantPermissions(location);
        // Each call starts a new activity, so a refusal in the second call does not carry over.
        assertEquals(RESULT_OK, answerBluetooth(RESULT_OK));
        assertEquals(RESULT_CANCELED, answerBluetooth(RESULT_CANCELED));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth already on, the refusal passed in is never used and the activity still
        // finishes OK.
        assertEquals(RESULT_OK, answerBluetooth(RESULT_CANCELED));
    }
}
