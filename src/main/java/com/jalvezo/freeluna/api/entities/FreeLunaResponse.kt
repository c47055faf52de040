/*
 * Pairs a status string with nested data and entry objects.
 */
package com.jalvezo.freeluna.api.entities

data class FreeLunaResponse(val status: String, val data: FreeLunaResponseData, val entry: FreeLunaResponseEntry)
