/*
 * Registers two high-importance notification channels, one for calendar events and one for module
 * events, when the application process starts. onCreate hands the work to a coroutine on the main
 * dispatcher, so the channels are created on the main thread after onCreate returns. The channel
 * IDs live in the companion object so code that posts notifications can read them, while the
 * private setters leave only this class able to change them. Below API 26 nothing is registered,
 * because channels do not exist there.
 */
package com

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CRMApplication : Application() {

    companion object {
        var CALENDAR_EVENT_CHANNEL_ID = "vibe_pro_calendar_event_channel_id"
            private set
        var MODULE_EVENT_CHANNEL_ID = "vibe_pro_module_event_channel_id"
            private set
    }

    override fun onCreate() {
        super.onCreate()

        GlobalScope.launch(Dispatchers.Main) {
            createNotificationChannels()
        }
    }

    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Define channel details
            val calendarEventChannelName = getString(R.string.calendar_events_channel_name)
            val calendarEventChannelDescription = getString(R.string.calendar_events_channel_desc)
            val moduleEventChannelName = getString(R.string.module_events_channel_name)
            val moduleEventChannelDescription = getString(R.string.module_events_channel_desc)

            // Create channels
            val calendarEventChannel = NotificationChannel(
                CALENDAR_EVENT_CHANNEL_ID,
                calendarEventChannelName,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                // The description is the text the system settings screen shows for this channel.
                description = calendarEventChannelDescription
            }

            val moduleEventChannel = NotificationChannel(
                MODULE_EVENT_CHANNEL_ID,
                moduleEventChannelName,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = moduleEventChannelDescription
            }

            // Register channels with the system
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose ID already exists changes at most its name and description,
            // so repeating this on every launch keeps importance changes the user made.
            notificationManager.createNotificationChannel(calendarEventChannel)
            notificationManager.createNotificationChannel(moduleEventChannel)
        }
    }
}
