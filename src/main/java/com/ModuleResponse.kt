/*
 * Top-level decoded module reply, whose data field holds the menu payload.
 */
package com

data class ModuleResponse(
    val data: ModuleResponseData
)
