package com.jalvezo.freeluna.api.entities

/**
 * Wraps exactly one JalveZoResponseData, and data itself cannot be null.
 */
data class JalveZoResponse(val data: JalveZoResponseData)
