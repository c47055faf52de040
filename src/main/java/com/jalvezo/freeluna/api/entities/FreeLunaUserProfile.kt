/*
 * Holds profile fields as strings; only regione_name is nullable, so code reading it must handle
 * null.
 */
package com.jalvezo.freeluna.api.entities

data class FreeLunaUserProfile(val name: String,
                               val gender: String,
                               val birth_date: String,
                               val country_name: String,
                               val regione_name: String?,
                               val picture: String)
