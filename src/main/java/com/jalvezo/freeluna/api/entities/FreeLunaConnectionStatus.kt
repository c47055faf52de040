package com.jalvezo.freeluna.api.entities

/**
 * double_speed is true when the session's connection runs at maximum speed.
 */
data class FreeLunaConnectionStatus(val double_speed: Boolean)
