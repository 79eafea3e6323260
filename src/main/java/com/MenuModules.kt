/*
 * Wraps the menu's "Main" JSON array of module sections for Moshi decoding.
 */
package com

import com.squareup.moshi.Json

data class MenuModules(
    @Json(name = "Main") val moduleList: Array<ModuleSection>
)
