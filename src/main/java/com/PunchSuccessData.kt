/*
 * Body of a successful punch result, carrying one process string.
 */
package com

data class PunchSuccessData(
    val process: String,
)
