/*
 * Groups an _id string with nested account and connection objects, none nullable.
 */
package com.jalvezo.freeluna.api.entities

data class FreeLunaResponseEntry(val _id: String,
                                 val account: FreeLunaAccountResponseEntry,
                                 val connection: FreeLunaConnectionStatus)
