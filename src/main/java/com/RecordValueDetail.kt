/*
 * Pairs a non-null label with a non-null string value for one record entry.
 */
package com

data class RecordValueDetail(
    val label: String,
    val value: String
)
