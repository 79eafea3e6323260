/*
 * Holds a decoded login reply, with Moshi mapping the renamed JSON keys onto the optional settings
 * fields.
 */
package com

import com.squareup.moshi.Json

data class LoginResponse(
    val success: Boolean,
    val token: String,
    val version: String?,
    @Json(name = "date_format") val dateFormat: String?,
    @Json(name = "time_format") val timeFormat: String?,
    @Json(name = "notificationstatus") val notificationStatus: String?
) {
}
