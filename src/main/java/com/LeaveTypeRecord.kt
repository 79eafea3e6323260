/*
 * Leave type with a non-null integer id and an optional name.
 */
package com

data class LeaveTypeRecord(val id: Int, val name: String?)
