/*
 * Builds the performance HUD UI model from telemetry, adaptive tune runtime state, the foreground
 * app, vendor and refresh-rate data, graph history and profile data, and collects every result
 * into performanceHudModel. Profile and hardware flows are first paired into a Pair and a Triple,
 * so the outer combine takes five flows. A new model is built whenever any source emits, but only
 * after every source has emitted at least once.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime

import kotlinx.coroutines.flow.combine

internal suspend fun OverlayHostService.collectPerformanceHudModel() {
    combine(
        container.profileStorage.effectiveProfileState,
        container.profileStorage.appProfileAssignments
    ) { profileState, assignments ->
        profileState to assignments
    }.let { profileFlow ->
        combine(
            performanceHudVendorState,
            performanceHudRefreshRateFps,
            performanceHudGraphHistory
        ) { vendorState, refreshRateFps, graphHistory ->
            Triple(vendorState, refreshRateFps, graphHistory)
        }.let { hardwareFlow ->
            combine(
                performanceHudTelemetry,
                AdaptiveTuneRuntime.state,
                performanceHudForeground,
                hardwareFlow,
                profileFlow
            ) { telemetry, runtimeState, foreground, hardwareState, profileBundle ->
                val (profileState, assignments) = profileBundle
                val (vendorState, refreshRateFps, graphHistory) = hardwareState
                // Uses the runtime package only while auto-tune is active. If it is inactive or
                // its package is null, the foreground package is used instead, which may also be
                // null.
                val hudPackage = runtimeState.packageName.takeIf { runtimeState.active }
                    ?: foreground?.packageName
                // Takes the target FPS from the first auto-tune assignment for that package. It is
                // null when there is no HUD package or no matching auto-tune assignment.
                val targetFps = hudPackage
                    ?.let { packageName ->
                        assignments.firstOrNull { it.packageName == packageName && it.isAutoTune }?.autoTuneTargetFps
                    }
                // While auto-tune is active the graph source comes from the runtime state alone.
                // Otherwise it comes from telemetry and the HUD package, and it may be null.
                val graphSource = when {
                    runtimeState.active -> performanceHudGraphSource(runtimeState)
                    else -> performanceHudGraphSource(telemetry, hudPackage)
                }
                // History from another source (or with no source) is discarded
                val visibleGraphHistory = graphHistory.takeIf { graphSource != null && it.source == graphSource }
                    ?: PerformanceHudGraphHistory()
                // Only the telemetry sample is passed on. The profile name is null when no
                // effective profile is set.
                buildPerformanceHudUiModel(
                    telemetry = telemetry.sample,
                    runtimeState = runtimeState,
                    hudPackage = hudPackage,
                    targetFps = targetFps,
                    refreshRateFps = refreshRateFps,
                    activeProfileName = profileState?.name,
                    vendorState = vendorState,
                    graphHistory = visibleGraphHistory
                )
            }.collect(performanceHudModel)
        }
    }
}
