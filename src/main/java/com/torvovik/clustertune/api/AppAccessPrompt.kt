/*
 * Asks the user about an unknown client by posting a high-priority notification and then trying to
 * open the request dialog directly. If the direct launch is refused, the notification remains as
 * the way in. Later, record stores the chosen decision in the container's access store, finishes
 * the pending request, cancels its notification and writes a history entry. show and record derive
 * the same notification id from the request id, so record cancels exactly what show posted.
 */
package com.torvovik.clustertune.api

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.R
import com.torvovik.clustertune.model.HistoryEventType

/**
 * Shows a permission request for an unknown client and applies the chosen decision
 * to the stored access list.
 */
object AppAccessPrompt {

    /**
     * The notification is posted before the launch attempt, so a fallback already exists if the
     * launch fails.
     */
    fun show(context: Context, request: AppAccessRequest) {
        notify(context, request)
        // The notification above stays as the fallback when the direct launch is rejected.
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity.
            context.startActivity(
                AppAccessRequestActivity.intent(context, request.id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (error: Throwable) {
            // Any Throwable is only logged, so a refused launch never reaches the caller.
            Log.i("ClusterTuneAccess", "Access dialog could not be opened directly", error)
        }
    }

    /** Persists [decision] for [packageName] and records it in the app history. */
    suspend fun record(
        container: AppContainer,
        packageName: String,
        label: String,
        decision: AccessDecision,
        requestId: String? = null
    ) {
        container.appAccess.decide(packageName, label, decision)
        // Without a request id, no pending request is finished and no notification is cancelled;
        // only the decision and history are written.
        requestId?.let {
            AppAccessRequests.finish(it, decision)
            NotificationManagerCompat.from(container.appContext).cancel(notificationId(it))
        }
        val title = if (decision == AccessDecision.ALLOWED) {
            "App access allowed"
        } else {
            "App access denied"
        }
        container.historyLogger.record(
            HistoryEventType.SERVICE,
            title,
            "$label ($packageName)"
        )
    }

    private fun notify(context: Context, request: AppAccessRequest) {
        // On Android 13 and later, nothing is posted without POST_NOTIFICATIONS, which leaves only
        // the direct launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.access_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = context.getString(R.string.access_channel_description) }
        manager?.createNotificationChannel(channel)

        // Using the notification id as the request code keeps each request's PendingIntent
        // separate; FLAG_UPDATE_CURRENT refreshes the extras when the codes match.
        val content = PendingIntent.getActivity(
            context,
            notificationId(request.id),
            AppAccessRequestActivity.intent(context, request.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // setTimeoutAfter removes the notification after the same timeout the pending requests
        // use.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tile_underclock)
            .setContentTitle(context.getString(R.string.access_notification_title, request.label))
            .setContentText(context.getString(R.string.access_notification_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(content)
            .setAutoCancel(true)
            .setTimeoutAfter(AppAccessRequests.TIMEOUT_MILLIS)
            .build()
        NotificationManagerCompat.from(context).notify(notificationId(request.id), notification)
    }

    /**
     * Masking keeps 0..4095 even for negative hashes, so ids fall in 4200..8295. For example, a
     * hash of 0x12345 gives 0x345 = 837, so the id is 5037.
     */
    private fun notificationId(requestId: String): Int =
        (requestId.hashCode() and 0x0fff) + 4200

    private const val CHANNEL_ID = "app_access_requests"
}
