/*
 * Wraps a RecordSchema that Moshi reads from the get_schema JSON key.
 */
package com

import com.squareup.moshi.Json

data class RecordSchemaData(
    @Json(name = "get_schema")
    val schema: RecordSchema,
)
