package com.torvovik.clustertune.sleep

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.apps.backgroundServiceNotification
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime
import com.torvovik.clustertune.model.HistoryEventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Applies the sleep profile while the screen is off and, on wake, restores what was in effect
 * before it (kept by the repository as the sleep-restore values). The normal settings stay.
 */
class SleepProfileMonitorService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var container: AppContainer

    // Screen changes, true for on, handled one at a time in the order they came.
    private val screenChanges = Channel<Boolean>(Channel.UNLIMITED)
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> screenChanges.trySend(false)
                Intent.ACTION_SCREEN_ON -> screenChanges.trySend(true)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIFICATION_ID, backgroundServiceNotification(this, "Sleep profile ready for screen off"))
        container = AppContainer(this)
        registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        })
        // Started with the screen on (after boot, say), values kept from an earlier sleep are restored.
        if (getSystemService(PowerManager::class.java)?.isInteractive != false) screenChanges.trySend(true)
        scope.launch {
            for (screenOn in screenChanges) {
                runCatching { if (screenOn) wake() else sleep() }
                    .onFailure { container.historyLogger.failure("sleep-profile", "Sleep profile failed", it) }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        unregisterReceiver(receiver)
        scope.cancel()
        container.close()
        super.onDestroy()
    }

    private suspend fun sleep() {
        val settings = container.settingsStorage.settings.first()
        if (!settings.sleepProfileEnabled) return
        val repository = container.repository
        // An Auto Tune run would put its ceilings back over the sleep profile when it ends.
        if (AdaptiveTuneRuntime.state.value.active) repository.ensureAutoTuneStopped("Screen off").getOrThrow()
        val state = repository.observeState().first()
        val profile = state.displayProfiles.firstOrNull { it.id == settings.sleepProfileId } ?: return
        repository.applySleepProfile(profile, state).getOrThrow()
        container.historyLogger.record(HistoryEventType.SLEEP, "Sleep profile applied", profile.name)
    }

    private suspend fun wake() {
        // Without kept values there is nothing to restore, and the host is not asked.
        if (container.profileStorage.sleepRestoreValues.first().isEmpty()) return
        val restored = container.repository.restoreAfterSleep(container.repository.observeState().first()) ?: return
        restored.result.getOrThrow()
        container.historyLogger.record(
            HistoryEventType.WAKE,
            "Restored after sleep",
            restored.effectiveProfileState?.name ?: restored.profileId ?: "Values before sleep",
        )
    }

    companion object {
        private const val NOTIFICATION_ID = 4102

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, SleepProfileMonitorService::class.java))
        }
    }
}
