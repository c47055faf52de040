package com.jalvezo.freeluna.api.entities

/**
 * One hotspot. Gson fills the fields without Kotlin's null checks, so a hotspot sent without
 * location or coords still arrives with them null; callers filter those out.
 */
data class FreeLunaHotspotData(val description: String?,
                               val location: FreeLunaHotspotLocation,
                               val commercial: FreeLunaHotspotCommercial,
                               val net: FreeLunaHotspotNet)

/**
 * coords is [lat, lng].
 */
data class FreeLunaHotspotLocation(val coords: List<Double>, val address: String?)

data class FreeLunaHotspotCommercial(val category: String?)

data class FreeLunaHotspotNet(val ssid: String?)
