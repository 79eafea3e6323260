/*
 * Holds one field's schema entry as parsed by Moshi, and its getters turn absent or null flags
 * into false.
 */
package com

import com.squareup.moshi.Json

data class RecordSchemaField(
    val name: String,
    val label: String?,
    val headerfield: Boolean?,
    val summaryfield: Boolean?,
    @Json(name = "editable") val editable: Boolean?,
    @Json(name = "mandatory") val required: Boolean?,
    val type: RecordSchemaType?
) {
    fun getHeaderField() : Boolean {
        return headerfield?:false
    }
    fun getSummaryField() : Boolean {
        return summaryfield?:false
    }
    fun isEditable() : Boolean {
        return editable?:false
    }
    fun getMandatory() : Boolean {
        return required?:false
    }
}
