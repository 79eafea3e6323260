/*
 * Moshi maps the JSON key get_records onto the nullable getLeaveTypeRecords property.
 */
package com

import com.squareup.moshi.Json

data class LeaveTypeResponseData (
    @Json(name = "get_records")
    val getLeaveTypeRecords: GetLeaveTypeRecords?
)
