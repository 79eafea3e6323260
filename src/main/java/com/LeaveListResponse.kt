/*
 * Wraps the list of leave records, which may be null.
 */
package com

data class LeaveListResponse(val data: List<LeaveRecord>?)
