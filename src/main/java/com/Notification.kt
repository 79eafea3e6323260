/*
 * Models one notification entry, with Moshi mapping its snake_case JSON keys onto the properties.
 */
package com

import com.squareup.moshi.Json

/**
 * Unlike the other fields, type and sectionName have no default value, so callers must supply
 * them.
 */
data class Notification(
        @Json(name = "notification_id") val id: String? = null,
        @Json(name = "notification_content") val content: String? = null,
        @Json(name = "module_name") var moduleName: String? = null,
        @Json(name = "user_name") var user_name: String? = null,
        @Json(name = "recordid") var recordId: String? = null,
        var type: NotificationResponseType?,
        var sectionName: String?
)
