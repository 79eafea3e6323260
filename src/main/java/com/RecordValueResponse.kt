/*
 * Wraps record values read from the response's top-level data key.
 */
package com

data class RecordValueResponse(
    val data: RecordValueData
)
