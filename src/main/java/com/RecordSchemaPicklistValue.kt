/*
 * Holds one picklist choice: a required value and an optional display label.
 */
package com

data class RecordSchemaPicklistValue(
    val label: String?,
    val value: String
)
