/*
 * Leave error response whose errors field is a non-null list of messages.
 */
package com

data class LeaveErrorResponse(val errors: List<LeaveErrorData>)
