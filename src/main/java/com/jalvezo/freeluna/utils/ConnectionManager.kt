/*
 * Answers two yes/no questions: is a network connected or connecting, and is Bluetooth switched
 * on.
 */
package com.jalvezo.freeluna.utils

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.ConnectivityManager

import com.jalvezo.freeluna.FreeLuna

class ConnectionManager (val context: Context) {

  fun checkNetwork(): Boolean {
    val connectivityManager : ConnectivityManager? =
            FreeLuna.getInstance()
            ?.applicationContext
            ?.let { it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    // A missing application instance, service or active network all yield false.
    return connectivityManager?.activeNetworkInfo?.isConnectedOrConnecting ?: false
  }

  fun checkBluetooth(): Boolean {
    val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    // No default adapter means the device lacks Bluetooth, so the result is false.
    return  bluetoothAdapter != null && bluetoothAdapter.isEnabled
  }


}
