/*
 * Named group of punch records read from section_name and punch_entrys; both may be null.
 */
package com

import com.squareup.moshi.Json

data class PunchRecordSection(
    @Json(name = "section_name")
    val sectionName: String?,
    @Json(name = "punch_entrys")
    val punchRecords: List<PunchRecord>?,
)
