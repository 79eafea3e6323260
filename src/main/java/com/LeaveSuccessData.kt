/*
 * Success payload whose process string is its only reported field.
 */
package com

data class LeaveSuccessData(
    val process: String
)
