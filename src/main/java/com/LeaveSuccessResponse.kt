/*
 * Leave success response; its data payload is required, not nullable.
 */
package com

data class LeaveSuccessResponse(
    val data: LeaveSuccessData
)
