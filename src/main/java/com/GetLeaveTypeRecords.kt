/*
 * Moshi maps the JSON records key onto this nullable leave-type list.
 */
package com

import com.squareup.moshi.Json

data class GetLeaveTypeRecords(
    @Json(name = "records") val records: List<LeaveTypeRecord>?
)
