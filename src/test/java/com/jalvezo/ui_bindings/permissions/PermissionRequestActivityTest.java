package com.jalvezo.ui_bindings.permissions;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.ViewGroup;

import com.jalvezo.freeluna.permissions.PermissionsActivity;
import com.jalvezo.ui_bindings.NearITUIBindings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 14: the permission request finishes OK only when what it asked for was granted. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {

    private static <T extends PermissionRequestActivity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Location only and no layout, as the main screen asks; answers the location dialog. */
    private static ShadowActivity answerLocation(int grant) {
        Intent intent = NearITUIBindings.getInstance(RuntimeEnvironment.getApplication())
                .createPermissionRequestIntentBuilder().noBeacon().invisibleLayoutMode().build();
        PermissionRequestActivity activity = start(PermissionRequestActivity.class, intent);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grant});
        assertTrue(activity.isFinishing());
        return shadow;
    }

    @Test
    public void grantedLocationGivesOk() {
        assertEquals(RESULT_OK, answerLocation(PERMISSION_GRANTED).getResultCode());
    }

    @Test
    public void deniedLocationGivesCanceled() {
        assertEquals(RESULT_CANCELED, answerLocation(PERMISSION_DENIED).getResultCode());
    }

    /** The defaults: layout shown; with location already granted, Bluetooth is asked for. */
    private static ShadowActivity answerBluetooth(int result) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        PermissionsActivity activity = start(PermissionsActivity.class,
                PermissionsActivity.Companion.createIntent(RuntimeEnvironment.getApplication()));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        Intent asked = shadow.getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        shadow.receiveResult(asked, result, null);
        return shadow;
    }

    @Test
    public void bluetoothTurnedOnGivesOkAndRefusedGivesCanceled() {
        assertEquals(RESULT_OK, answerBluetooth(RESULT_OK).getResultCode());
        assertEquals(RESULT_CANCELED, answerBluetooth(RESULT_CANCELED).getResultCode());
    }

    @Test
    public void bluetoothAlreadyOnGivesOkAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PermissionsActivity activity = start(PermissionsActivity.class,
                PermissionsActivity.Companion.createIntent(RuntimeEnvironment.getApplication()));
        assertEquals(RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
