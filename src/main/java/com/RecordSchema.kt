/*
 * Describes a record schema as an ordered list of RecordSchemaField entries.
 */
package com

data class RecordSchema(
    val fields: List<RecordSchemaField>,
)
