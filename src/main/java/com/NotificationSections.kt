/*
 * Groups notifications under one section name; the notification array itself may be null.
 */
package com

import com.squareup.moshi.Json

data class NotificationSections(
        @Json(name = "section_name") val sectionName: String?,
        @Json(name = "notifications") val notifications: Array<Notification>?)
