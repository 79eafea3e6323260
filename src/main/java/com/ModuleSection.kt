/*
 * One named menu section with its modules; either JSON field may be null.
 */
package com

import com.squareup.moshi.Json

data class ModuleSection(
    @Json(name = "section") val sectionName: String?,
    @Json(name = "module_info") val modules: Array<ModuleData>?
)
