/*
 * Holds a user's profile payload. Moshi @Json annotations map snake_case keys such as crm_timezone
 * and date_format onto camelCase properties.
 */
package com

import com.squareup.moshi.Json

/**
 * userId, crmTimezone, dateFormat and timeFormat are declared non-null, and every other field may
 * be null.
 */
data class ProfileResponse(
    val userId: String,
    val fullname: String?,
    val userName: String?,
    @Json(name = "crm_timezone")
    val crmTimezone: String,
    @Json(name = "user_timezone")
    val userTimezone: String?,
    @Json(name = "user_currency")
    val userCurrency: String?,
    @Json(name = "user_currency_id")
    val userCurrencyId: String?,
    @Json(name = "user_profile_url")
    val profileURL: String?,
    @Json(name = "date_format")
    val dateFormat: String,
    @Json(name = "time_format")
    val timeFormat: String,
)
