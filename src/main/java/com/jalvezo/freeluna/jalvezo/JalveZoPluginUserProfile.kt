package com.jalvezo.freeluna.jalvezo

import it.near.sdk.JalveZoManager

/**
 * Sets the SDK's profile id to the one the JalveZo users API gives for the FreeLuna user.
 */
object JalveZoPluginUserProfile {

    fun setProfileId(id: String) {
        JalveZoManager.getInstance().setProfileId(id)
    }
}
