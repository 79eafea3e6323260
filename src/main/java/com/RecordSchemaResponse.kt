/*
 * Wraps the schema payload read from the response's top-level data key.
 */
package com

data class RecordSchemaResponse(
    val data: RecordSchemaData
)
