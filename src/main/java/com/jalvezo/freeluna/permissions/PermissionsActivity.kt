package com.jalvezo.freeluna.permissions

import android.content.Context
import android.content.Intent

import com.jalvezo.ui_bindings.permissions.PermissionRequestActivity

/**
 * The bindings' permission request with its defaults: the layout is shown, and fine location and
 * Bluetooth are asked for.
 */
class PermissionsActivity : PermissionRequestActivity() {

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, PermissionsActivity::class.java)
    }
}
