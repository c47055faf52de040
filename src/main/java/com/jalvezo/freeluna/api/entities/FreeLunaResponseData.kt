/*
 * Pairs an _id string with one FreeLunaUserProfile holding the profile fields.
 */
package com.jalvezo.freeluna.api.entities

data class FreeLunaResponseData(val _id: String, val profile: FreeLunaUserProfile)
