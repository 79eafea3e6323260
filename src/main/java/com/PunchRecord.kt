/*
 * One punch entry, with Moshi reading the starttime and endtime keys into camelCase properties.
 */
package com

import com.squareup.moshi.Json

/**
 * Every field defaults to null, so a record can be built from any subset of fields.
 */
data class PunchRecord(
    val date: String? = null,
    val recordType: PunchResponseType? = null,
    val sectionName: String? = null,
    @Json(name = "starttime")
    val startTime: String? = null,
    @Json(name = "endtime")
    val endTime: String? = null,
    val type: String? = null,
    val lat: String? = null,
    val lng: String? = null,
)
