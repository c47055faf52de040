package com.jalvezo.freeluna.utils

import android.util.Log

import it.near.sdk.logging.NearLogger

/**
 * Sends the SDK's log lines to Android's log.
 */
class FreeLunaLogger : NearLogger {

    override fun v(tag: String?, msg: String?) {
        Log.v(tag, msg)
    }

    override fun d(tag: String?, msg: String?) {
        Log.d(tag, msg)
    }
}
