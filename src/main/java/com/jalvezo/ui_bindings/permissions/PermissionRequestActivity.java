package com.jalvezo.ui_bindings.permissions;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.jalvezo.freeluna.R;

/**
 * Asks for fine location and then, unless noBeacon, for Bluetooth to be turned on. Finishes with
 * RESULT_OK when everything asked for was granted, else RESULT_CANCELED.
 */
public class PermissionRequestActivity extends Activity {

    private static final String EXTRA_NO_BEACON = "no_beacon";
    private static final String EXTRA_INVISIBLE_LAYOUT = "invisible_layout";
    private static final int LOCATION_REQUEST = 1;
    private static final int BLUETOOTH_REQUEST = 2;

    private boolean noBeacon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noBeacon = getIntent().getBooleanExtra(EXTRA_NO_BEACON, false);
        // In invisible mode only the system dialogs show.
        if (!getIntent().getBooleanExtra(EXTRA_INVISIBLE_LAYOUT, false)) {
            setContentView(R.layout.ui_bindings_permission_request);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            askBluetooth();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST) {
            // An empty result means the request was interrupted: not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                askBluetooth();
            } else {
                finishWith(RESULT_CANCELED);
            }
        }
    }

    /**
     * A device without Bluetooth cannot grant it.
     */
    private void askBluetooth() {
        if (noBeacon) {
            finishWith(RESULT_OK);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            finishWith(RESULT_CANCELED);
        } else if (adapter.isEnabled()) {
            finishWith(RESULT_OK);
        } else {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLUETOOTH_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BLUETOOTH_REQUEST) {
            finishWith(resultCode == RESULT_OK ? RESULT_OK : RESULT_CANCELED);
        }
    }

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * Builds the Intent that starts this request; options are off until set.
     */
    public static class IntentBuilder {

        private final Context context;
        private boolean noBeacon;
        private boolean invisibleLayoutMode;

        public IntentBuilder(Context context) {
            this.context = context;
        }

        /**
         * Location only: Bluetooth is not asked for.
         */
        public IntentBuilder noBeacon() {
            noBeacon = true;
            return this;
        }

        /**
         * No layout of its own: only the system dialogs show.
         */
        public IntentBuilder invisibleLayoutMode() {
            invisibleLayoutMode = true;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(context, PermissionRequestActivity.class);
            intent.putExtra(EXTRA_NO_BEACON, noBeacon);
            intent.putExtra(EXTRA_INVISIBLE_LAYOUT, invisibleLayoutMode);
            return intent;
        }
    }
}
