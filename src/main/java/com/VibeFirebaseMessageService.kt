/*
 * Turns incoming Firebase data messages into notifications that open the app when tapped, and
 * forwards refreshed push tokens to the server through WorkManager. onMessageReceived needs
 * module_name, recordid and notification_id in the payload. It packs them as extras for
 * LoginActivity, wraps that in a PendingIntent built with its back stack, and posts the
 * notification on a calendar or module channel depending on the module name. Any exception along
 * the way is logged and the message is dropped. onNewToken only enqueues
 * SendNotificationTokenWorker with the new token as input data, and the upload happens in that
 * worker.
 */
package com

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class VibeFirebaseMessageService : FirebaseMessagingService() {

    /**
     * Only the data map is read; if any of the three keys is missing or blank, the message is
     * ignored without a notification.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            val data = remoteMessage.data
            val moduleName: String? = data["module_name"]
            val recordId: String? = data["recordid"]
            val notificationId: String? = data["notification_id"]

            if (!moduleName.isNullOrBlank() && !recordId.isNullOrBlank() && !notificationId.isNullOrBlank()
            ) {
                // The extras reach LoginActivity under camel-case keys that differ from the
                // payload keys.
                val resultIntent = Intent(this, LoginActivity::class.java)
                resultIntent.putExtra("moduleName", moduleName)
                resultIntent.putExtra("recordId", recordId)
                resultIntent.putExtra("notificationId", notificationId)

                val stackBuilder = TaskStackBuilder.create(this)

                // Adds LoginActivity together with any parent activities declared for it, so Back
                // from the opened screen follows that chain. For the id below, notification_id
                // "42" gives 344442.
                stackBuilder.addNextIntentWithParentStack(resultIntent)
                // Notification id is the fixed prefix "3444" followed by the server's notification id,
                // read as a Long and kept to its low 32 bits, so ids of six or more digits still fit
                val uniqueNotificationId =
                    java.lang.Long.parseLong("3444" + data["notification_id"].toString()).toInt()

                // The notification's own id is its action's request code, so each notification
                // keeps its own extras; FLAG_UPDATE_CURRENT refreshes them when an id comes again.
                val resultPendingIntent = stackBuilder.getPendingIntent(
                    uniqueNotificationId,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )

                val notificationChannelId: String
                val notificationBuilder: NotificationCompat.Builder

                // The comparison ignores case, so "Calendar" or "CALENDAR" gets the calendar
                // channel and icon; every other module shares the module channel with the
                // custom_module icon.
                if (moduleName.lowercase() == "calendar") {
                    notificationChannelId = CRMApplication.CALENDAR_EVENT_CHANNEL_ID
                    notificationBuilder = NotificationCompat.Builder(
                        applicationContext,
                        notificationChannelId
                    ).apply {
                        // The sub text is the raw module name and the body is
                        // notification_content, which may be absent, leaving no content text.
                        setSubText(data["module_name"])
                        setContentText(data["notification_content"])
                        setContentIntent(resultPendingIntent)
                        // Auto-cancel removes the notification once the user taps it.
                        setAutoCancel(true)
                        setSmallIcon(R.drawable.calendar)
                    }
                } else {
                    notificationChannelId = CRMApplication.MODULE_EVENT_CHANNEL_ID
                    notificationBuilder = NotificationCompat.Builder(
                        applicationContext,
                        notificationChannelId
                    ).apply {
                        setSubText(data["module_name"])
                        setContentText(data["notification_content"])
                        setContentIntent(resultPendingIntent)
                        setAutoCancel(true)
                        setSmallIcon(R.drawable.custom_module)
                    }
                }

                val notificationManager = NotificationManagerCompat.from(applicationContext)

                // The id's parse above throws for a non-numeric id; the catch then drops the
                // notification. Reusing an id replaces the earlier notification.
                notificationManager.notify(uniqueNotificationId, notificationBuilder.build())

            }

        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Runs when Firebase issues a new token; WorkManager keeps the enqueued request across process
     * death, so the upload can run later. The data key notificationToken must match the one
     * SendNotificationTokenWorker reads.
     */
    override fun onNewToken(notificationToken: String) {

        val sendToServerWorkRequest = OneTimeWorkRequest.Builder(SendNotificationTokenWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putString("notificationToken", notificationToken)
                    .build()
            )
            .build()
        WorkManager.getInstance(applicationContext)
            .enqueue(sendToServerWorkRequest)
    }
}
