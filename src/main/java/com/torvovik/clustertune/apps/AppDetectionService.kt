/*
 * Runs as a foreground service that follows the visible apps for the app-profile coordinator.
 * onCreate builds an AppContainer and a coordinator fed by VisibleAppWindowEvents.snapshots, then
 * starts the watch loop. The loop subscribes to the host's app windows, and publish sorts each
 * observation into that snapshot flow and AppDetectionState. onDestroy clears both, then stops the
 * coordinator and closes the container outside the service's scope.
 */
package com.torvovik.clustertune.apps

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.root.host.HostAppObservation
import com.torvovik.clustertune.root.host.HostAppWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Watches the visible apps through the privileged host's app windows, publishes them in
 * [VisibleAppWindowEvents] and [AppDetectionState], and runs the [AppProfileCoordinator] on them.
 */
class AppDetectionService : Service() {
    /**
     * A SupervisorJob, so a failed history write launched here does not cancel the watch loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var container: AppContainer
    private lateinit var coordinator: AppProfileCoordinator

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Called first, because a service started with startForegroundService must enter the
        // foreground promptly.
        startForeground(NOTIFICATION_ID, backgroundServiceNotification(this, "Watching the visible app for app profiles"))
        container = AppContainer(this)
        // Failures are written to history on the service's scope, so none are written after
        // onDestroy cancels it.
        coordinator = AppProfileCoordinator(container, VisibleAppWindowEvents.snapshots) { error ->
            scope.launch { container.historyLogger.failure("app-profiles", "App profiles stopped", error) }
        }
        coordinator.start()
        scope.launch { watchAppWindows() }
    }

    /**
     * Asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // The loop is cancelled before the state is cleared; its finally block closes the
        // subscription.
        scope.cancel()
        AppDetectionState.update(available = false)
        // An empty snapshot means no app is visible.
        VisibleAppWindowEvents.publish(VisibleAppSnapshot())
        val container = container
        val coordinator = coordinator
        // The coordinator's Auto Tune cleanup may outlast the service.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                coordinator.stop()
            } finally {
                container.close()
            }
        }
        super.onDestroy()
    }

    /** Subscribes to the host's app windows, and again whenever the host behind them died. */
    private suspend fun watchAppWindows() {
        // Retry pauses run 5 s, 10 s, 20 s, 40 s, 80 s, 160 s, then stay at 300 s.
        var retryMillis = RETRY_MILLIS
        while (true) {
            // Each subscription gets a fresh conflated channel, so many error reports wake the
            // loop once, and signals from an older subscription cannot reach it.
            val failed = Channel<Unit>(Channel.CONFLATED)
            val subscribed = withContext(Dispatchers.IO) {
                container.hostClient.subscribeAppWindows { observation ->
                    publish(observation)
                    // trySend never suspends, so it is usable from the host's callback.
                    if (observation.error != null) failed.trySend(Unit)
                }
            }
            val subscription = subscribed.getOrNull()
            if (subscription == null) {
                AppDetectionState.update(available = false, error = subscribed.exceptionOrNull()?.message ?: "App detection unavailable")
                delay(retryMillis)
                // Each launch of the host may ask for root, so failures space out up to five minutes.
                retryMillis = (retryMillis * 2).coerceAtMost(MAX_RETRY_MILLIS)
                continue
            }
            // A subscription that works resets the backoff to its start.
            retryMillis = RETRY_MILLIS
            try {
                // After a failed read the subscription lives on while it still refreshes; once its
                // host died it is closed and a new one is taken.
                do {
                    failed.receive()
                    // After each error the loop waits 5 s before refreshing. A failed refresh
                    // leaves the loop, and the outer loop then subscribes again at once.
                    delay(RETRY_MILLIS)
                } while (withContext(Dispatchers.IO) { subscription.refresh() }.isSuccess)
            } finally {
                // NonCancellable, so the close still runs when onDestroy cancels the scope.
                withContext(NonCancellable + Dispatchers.IO) { subscription.close() }
            }
        }
    }

    private fun publish(observation: HostAppObservation) {
        val error = observation.error
        if (error != null) {
            // The last windows stay published, with the error added.
            VisibleAppWindowEvents.publish(VisibleAppWindowEvents.snapshots.value.copy(error = error))
            AppDetectionState.update(available = false, error = error)
            return
        }
        // The focused window comes first, then the most recently active. The coordinator takes the
        // first window with an assignment, so the focused app wins.
        val windows = observation.windows.sortedWith(
            compareByDescending(HostAppWindow::focused).thenByDescending(HostAppWindow::lastActiveTime),
        )
        // A new snapshot has no error field set, which clears any earlier error.
        VisibleAppWindowEvents.publish(VisibleAppSnapshot(windows))
        AppDetectionState.update(available = true)
    }

    companion object {
        private const val NOTIFICATION_ID = 4101
        private const val RETRY_MILLIS = 5_000L
        private const val MAX_RETRY_MILLIS = 300_000L

        /**
         * The service calls startForeground in onCreate, as this start requires.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AppDetectionService::class.java))
        }
    }
}
