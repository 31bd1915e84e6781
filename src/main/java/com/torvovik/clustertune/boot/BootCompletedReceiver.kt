/*
 * Handles two system broadcasts by reading stored settings off the main thread and starting the
 * matching background services. Each handler calls goAsync so the broadcast stays pending while an
 * IO coroutine builds a fresh AppContainer, reads the settings once, writes a history entry and
 * then starts services. The finish call sits in a finally block, so the pending result is released
 * even if a step throws. Only the boot path starts profile restoration, while the update path
 * first asks the quick settings tile to refresh.
 */
package com.torvovik.clustertune.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.apps.AppDetectionService
import com.torvovik.clustertune.model.HistoryEventType
import com.torvovik.clustertune.overlay.OverlayHostService
import com.torvovik.clustertune.overlay.OverlayPermission
import com.torvovik.clustertune.sleep.SleepProfileMonitorService
import com.torvovik.clustertune.tile.QuickSettingsTileRefresher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Restarts the enabled background features after the device boots or the app
 * is updated, and restores the saved profile at boot when that is enabled.
 */
class BootCompletedReceiver : BroadcastReceiver() {
    /**
     * Any other action, and a null intent, falls through the when and is ignored.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED -> handleBootCompleted(context)
            Intent.ACTION_MY_PACKAGE_REPLACED -> handlePackageReplaced(context)
        }
    }

    private fun handleBootCompleted(context: Context) {
        // goAsync keeps the broadcast pending after onReceive returns, until finish is called on
        // the result.
        val result = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val container = AppContainer(context)
                // first() suspends until the settings flow emits once and then stops collecting,
                // so the code below works on a single snapshot.
                val settings = container.settingsStorage.settings.first()
                container.historyLogger.record(
                    type = HistoryEventType.BOOT,
                    title = "Device started",
                    details = if (settings.applyLastProfileOnBoot)
                        "Restoring the saved normal profile."
                    else
                        "Profile restoration at boot is disabled.",
                )
                // App detection starts if the edge picker or auto tune is on, or otherwise when at
                // least one app has a profile assignment; the assignments are read only when both
                // flags are off.
                if (settings.leftEdgeProfilePickerEnabled || settings.autoTuneEnabled) {
                    AppDetectionService.start(context)
                } else if (container.profileStorage.appProfileAssignments.first().isNotEmpty()) {
                    AppDetectionService.start(context)
                }
                if (settings.applyLastProfileOnBoot) {
                    BootProfileRestoreService.start(context)
                }
                if (settings.sleepProfileEnabled) {
                    SleepProfileMonitorService.start(context)
                }
                // The edge handle needs both the setting and the overlay permission; without the
                // permission it is not shown and nothing else changes.
                if (
                    settings.leftEdgeProfilePickerEnabled &&
                    OverlayPermission.canDrawOverlays(context)
                ) {
                    OverlayHostService.showEdgeHandle(context)
                }
            } finally {
                // Runs even when a step above throws, so the pending broadcast is always
                // completed.
                result.finish()
            }
        }
    }

    private fun handlePackageReplaced(context: Context) {
        val result = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // This refresh is requested unconditionally and before the container and settings
                // are created.
                QuickSettingsTileRefresher.requestUpdate(context)
                val container = AppContainer(context)
                val settings = container.settingsStorage.settings.first()
                container.historyLogger.record(
                    type = HistoryEventType.SERVICE,
                    title = "ClusterTune updated",
                    details = "Restarting enabled background features.",
                )
                // Same app detection rule as the boot path: the flags first, then any stored app
                // profile assignment.
                if (settings.leftEdgeProfilePickerEnabled || settings.autoTuneEnabled) {
                    AppDetectionService.start(context)
                } else if (container.profileStorage.appProfileAssignments.first().isNotEmpty()) {
                    AppDetectionService.start(context)
                }
                if (settings.sleepProfileEnabled) {
                    SleepProfileMonitorService.start(context)
                }
                if (
                    settings.leftEdgeProfilePickerEnabled &&
                    OverlayPermission.canDrawOverlays(context)
                ) {
                    OverlayHostService.showEdgeHandle(context)
                }
            } finally {
                result.finish()
            }
        }
    }
}
