/*
 * Success response envelope whose data field holds the punch result body.
 */
package com

data class PunchSuccessResponse(
    val data: PunchSuccessData
)
