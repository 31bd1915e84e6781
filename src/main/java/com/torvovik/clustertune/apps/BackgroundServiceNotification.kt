/*
 * Builds the ongoing, low-importance notification that background services show while in the
 * foreground, creating its channel before the notification that posts to it.
 */
package com.torvovik.clustertune.apps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.torvovik.clustertune.R

/**
 * The channel created below and the builder must use this same id.
 */
private const val CHANNEL_ID = "background_services"

/** The ongoing notification the app's background services show while they run in the foreground. */
internal fun backgroundServiceNotification(context: Context, text: String): Notification {
    // Creating a channel that already exists changes nothing, so this runs on every call.
    context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Background services", NotificationManager.IMPORTANCE_LOW),
    )
    // Ongoing, so the user cannot swipe it away while the service runs.
    return NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_tile_underclock)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(text)
        .setOngoing(true)
        .build()
}
