/*
 * Holds one record's raw values, read from the JSON key get_record, as an untyped map.
 */
package com

import com.squareup.moshi.Json

data class RecordValueData (
    @Json(name = "get_record")val recordValues: Map<String,Any>
)
