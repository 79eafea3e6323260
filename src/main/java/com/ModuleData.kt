/*
 * Describes one menu entry; type is a var, so it can be set to SECTION or MODULE after decoding.
 */
package com

data class ModuleData(
    val name: String?,
    val label: String?,
    var type: ModuleResponseType?
)
