/*
 * Holds the section array that Moshi reads from the notification_sections JSON key.
 */
package com

import com.squareup.moshi.Json

data class NotificationResponseData(@Json(name = "notification_sections")
                                    val notificationSections: Array<NotificationSections>)
