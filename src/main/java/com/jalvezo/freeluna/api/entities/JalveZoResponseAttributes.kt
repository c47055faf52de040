/*
 * Holds five non-null string fields with no nested objects or defaults.
 */
package com.jalvezo.freeluna.api.entities

data class JalveZoResponseAttributes(val profile_id: String, val app_id: String,
                                    val external_id: String, val created_at: String,
                                    val updated_at: String)
