/*
 * One error entry from a leave request, holding its message text.
 */
package com

data class LeaveErrorData(val message: String)
