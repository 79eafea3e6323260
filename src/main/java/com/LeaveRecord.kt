/*
 * One leave entry: Moshi maps lowercase keys like fromdate onto non-null string properties.
 */
package com

import com.squareup.moshi.Json

data class LeaveRecord(
    @Json(name = "fromdate") val fromDate: String,
    @Json(name = "todate") val toDate: String,
    @Json(name = "leavestatus") val leaveStatus: String,
    @Json(name = "leavetype") val leaveType: String)
