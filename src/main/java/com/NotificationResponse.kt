/*
 * Wraps a notification reply: an optional data payload, a success flag and a message.
 */
package com

data class NotificationResponse(val data: NotificationResponseData?,
                                val success: Boolean?,
                                val message: String?)
