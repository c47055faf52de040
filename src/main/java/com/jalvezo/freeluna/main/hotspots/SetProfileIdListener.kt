/*
 * Receives a JalveZo user response and stores its profile_id through JalveZoPluginUserProfile,
 * unless the known profileId already equals it. A null profileId always stores the new id.
 */
package com.jalvezo.freeluna.main.hotspots

import io.reactivex.functions.Consumer

import com.jalvezo.freeluna.api.entities.JalveZoResponse
import com.jalvezo.freeluna.jalvezo.JalveZoPluginUserProfile

abstract class SetProfileIdListener<T> internal constructor(private val username: String, private val profileId: String?) :
    Consumer<JalveZoResponse> {

    override fun accept(result: JalveZoResponse) {
        val newProfileId = result.data.attributes.profile_id

        // Compare newProfileId with current installation
        if (profileId != null) {
            // For example, a known "a" with response "a" stores nothing, while a known "b" stores
            // "a".
            if (profileId != newProfileId) {
                JalveZoPluginUserProfile.setProfileId(newProfileId)
            }
        } else {
            JalveZoPluginUserProfile.setProfileId(newProfileId)
        }
    }

}
