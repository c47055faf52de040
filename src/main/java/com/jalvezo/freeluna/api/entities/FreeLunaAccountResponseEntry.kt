package com.jalvezo.freeluna.api.entities

/**
 * The account of the current session: the FreeLuna user id and its profile.
 */
data class FreeLunaAccountResponseEntry(val _id: String, val profile: FreeLunaUserProfile)
