/*
 * Starts four coroutines in the receiver scope that together drive the performance HUD: three
 * service collectors and one telemetry loop. The loop merges visible-window snapshots with
 * adaptive-tune state and restarts only when the foreground package, its refresh rate or the tune
 * status changes. While tuning is inactive, it runs a telemetry runner at one-second intervals,
 * publishing each snapshot and recording graph points into the shared accumulator. Failures
 * publish an unavailable state and are retried after a pause.
 */
package com.torvovik.clustertune.overlay

import android.util.Log
import com.torvovik.clustertune.apps.VisibleAppWindowEvents
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchPerformanceHudSession(
    service: OverlayHostService,
    accumulator: PerformanceHudGraphAccumulator,
) {
    launch { service.collectPerformanceHudAppState() }
    launch {
        service.feedPerformanceHudGraph(accumulator)
    }
    launch { service.collectPerformanceHudOverlay() }
    launch {
        // Deduplication keys only on package, refresh rate, tune flag and tune package, so other
        // window changes do not restart telemetry. Each new context cancels the previous
        // collectLatest block.
        combine(
            VisibleAppWindowEvents.snapshots,
            AdaptiveTuneRuntime.state,
        ) { apps, autoTune ->
            PerformanceHudSamplingContext(
                foreground = service.foregroundAppInfo(apps),
                autoTuneActive = autoTune.active,
                autoTunePackageName = autoTune.packageName,
            )
        }.distinctUntilChangedBy { context ->
            listOf(
                context.foreground?.packageName,
                context.foreground?.currentRefreshRateFps?.toString(),
                context.autoTuneActive.toString(),
                context.autoTunePackageName,
            )
        }.collectLatest { context ->
            service.performanceHudTelemetry.value = PerformanceHudTelemetryState()
            if (context.autoTuneActive) {
                // Auto-tune owns telemetry while active; idle until the context changes.
                awaitCancellation()
            }
            val foreground = context.foreground
            val target = PerformanceHudTelemetryTarget(
                packageName = foreground?.packageName,
                refreshRateFps = if (foreground == null) {
                    // With no foreground app, the target has a null package and a rate of 0.
                    0
                } else {
                    // The service's positive rate wins, then the app's positive current rate, else
                    // 60. For example, a null service rate and a current rate of 0 give 60.
                    service.performanceHudRefreshRateFps.value
                        ?.takeIf { it > 0 }
                        ?: foreground.currentRefreshRateFps
                            ?.takeIf { it > 0 }
                            ?: 60
                },
            )
            // Restart telemetry after a pause whenever the runner ends or fails.
            while (true) {
                try {
                    PerformanceHudTelemetryRunner(
                        backend = ClusterTunePerformanceHudTelemetryBackend(service.container.hostClient),
                        intervalMillis = 1000L,
                    ).run(target) { snapshot ->
                        val sample = snapshot.sample
                        // A null source skips the graph point, but the snapshot is still published
                        // below.
                        val source = performanceHudGraphSource(
                            telemetry = snapshot,
                            foregroundPackageName = context.foreground?.packageName,
                        )
                        if (sample != null && source != null) {
                            service.performanceHudGraphHistory.value = accumulator.record(
                                source = source,
                                timestampNanos = sample.timestampNanos,
                                framesPerSecond = performanceHudFramesPerSecond(sample),
                                cpuLoadPercent = performanceHudCpuLoadPercent(sample),
                                gpuBusyPercent = performanceHudGpuBusyPercent(sample),
                            )
                        }
                        service.performanceHudTelemetry.value = snapshot
                    }
                } catch (throwable: CancellationException) {
                    // Rethrowing lets collectLatest cancel this loop on a context change without
                    // logging it as a failure.
                    throw throwable
                } catch (throwable: Throwable) {
                    Log.w("OverlayHostService", "Performance HUD telemetry stopped", throwable)
                    // A null exception message falls back to a fixed reason.
                    service.performanceHudTelemetry.value = PerformanceHudTelemetryState(
                        unavailableReason = throwable.message ?: "Telemetry unavailable",
                    )
                }
                // The pause also applies when the runner returns normally, so the loop never
                // spins.
                delay(1500L)
            }
        }
    }
}
