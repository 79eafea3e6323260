/*
 * Top-level response wrapper holding an optional leave-type payload in its nullable data field.
 */
package com

data class LeaveTypeResponse (
    val data: LeaveTypeResponseData?
)
