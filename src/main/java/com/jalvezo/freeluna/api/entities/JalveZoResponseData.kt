/*
 * Pairs type and id strings with one nested JalveZoResponseAttributes object.
 */
package com.jalvezo.freeluna.api.entities

data class JalveZoResponseData(val type: String, val id: String, val attributes: JalveZoResponseAttributes)
