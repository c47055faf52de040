package com.jalvezo.freeluna.api.entities

/**
 * Body of the double-speed and logon requests; Gson writes it as {"partner_hash": ...}.
 */
data class FreeLunaDoubleSpeedRequest(val partner_hash: String)
