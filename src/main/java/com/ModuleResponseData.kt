/*
 * Maps the JSON key get_menu onto the menu modules during Moshi decoding.
 */
package com

import com.squareup.moshi.Json

data class ModuleResponseData(
    @Json(name = "get_menu") val menuModules: MenuModules
)
