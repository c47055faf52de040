package com.jalvezo.freeluna.api.entities

/**
 * The hotspots near the asked point, nearest first.
 */
data class FreeLunaHotspotsResponse(val data: List<FreeLunaHotspotData>)
