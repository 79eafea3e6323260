/*
 * Describes a field's type with optional references, default, format and picklist choices.
 */
package com

data class RecordSchemaType(
    val name: String,
    val refersTo: List<String>?,
    val defaultValue: String?,
    val format: String?,
    val picklistValues: List<RecordSchemaPicklistValue>?
)
