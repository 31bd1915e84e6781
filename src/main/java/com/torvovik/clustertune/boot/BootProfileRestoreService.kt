/*
 * Restores the saved normal settings after boot as a foreground service. onCreate enters the
 * foreground with a notification. Each start command launches a coroutine that builds an
 * AppContainer, resolves the stored normal settings against the state read from the host, applies
 * them through the repository, and writes a BOOT history entry with the outcome. The container is
 * closed and the start id stopped whether or not the restore worked, and onDestroy cancels any
 * restore still running.
 */
package com.torvovik.clustertune.boot

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.api.resolveNormalSettings
import com.torvovik.clustertune.apps.backgroundServiceNotification
import com.torvovik.clustertune.model.HistoryEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Applies the saved normal settings after boot and records the outcome in the history. */
class BootProfileRestoreService : Service() {
    /**
     * With SupervisorJob, one launched restore that throws does not cancel the others in the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // A service started with startForegroundService must call startForeground promptly, so it
        // is done here before any work.
        startForeground(NOTIFICATION_ID, backgroundServiceNotification(this, "Restoring the saved profile"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scope.launch {
            val container = AppContainer(this@BootProfileRestoreService)
            try {
                restore(container)
            } finally {
                container.close()
                // stopSelf(startId) stops the service only if no later start command has arrived
                // since.
                stopSelf(startId)
            }
        }
        // The service is not recreated if the system kills it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun restore(container: AppContainer) {
        // Any failure, such as an unavailable host or a failed apply, is caught here so that it is
        // recorded in the history instead of thrown.
        val restored = runCatching {
            val state = container.repository.observeState().first()
            check(state.isPrivilegedHostAvailable) { state.privilegedHostError ?: "The privileged host is unavailable" }
            // Without stored settings this is stock, as such installs ran at stock.
            val normal = resolveNormalSettings(state, container.profileStorage.normalSettings.first())
            container.repository.applyValues(
                policies = state.policies,
                maximums = normal.values,
                gpuPolicy = state.gpuPolicy,
                gpuMaximum = normal.gpuValue,
                isGpuStock = normal.isReset,
                sourceNote = normal.profileId,
                controlSnapshot = normal.controls,
            ).getOrThrow()
            // On success the history detail is the name of the shown profile whose id matches, or
            // "Saved values" when there is none.
            normal.profileId?.let { id -> state.displayProfiles.firstOrNull { it.id == id }?.name } ?: "Saved values"
        }
        container.historyLogger.record(
            type = HistoryEventType.BOOT,
            title = if (restored.isSuccess) "Saved profile restored" else "Saved profile not restored",
            details = restored.getOrElse { it.message ?: it.javaClass.simpleName },
        )
    }

    companion object {
        private const val NOTIFICATION_ID = 4103

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, BootProfileRestoreService::class.java))
        }
    }
}
