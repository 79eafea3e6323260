/*
 * Marks an entry as either a section or a single notification.
 */
package com

enum class NotificationResponseType {
    SECTION, NOTIFICATION
}
