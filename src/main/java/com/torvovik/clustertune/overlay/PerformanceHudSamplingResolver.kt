/*
 * Works out the HUD foreground app for one sampling pass. It observes the picker snapshot,
 * resolves a foreground app from the target snapshot and stabilises it against the stored value.
 * It then stores the result in performanceHudForeground, the flow the HUD model collector reads,
 * and returns it with the auto-tune status.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.apps.VisibleAppSnapshot
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntimeState

internal fun OverlayHostService.resolvePerformanceHudSampling(
    snapshot: VisibleAppSnapshot,
    runtimeState: AdaptiveTuneRuntimeState
): PerformanceHudSamplingContext {
    // Read before this pass writes the value, so it is last pass's result; it gives the preferred
    // package for resolution.
    val previous = performanceHudForeground.value
    val pickerObservation = observeCompactProfilePickerSnapshot(
        snapshot = snapshot,
        overlayDisplayId = overlayDisplayId,
        excludedPackages = foregroundExcludedPackages,
        overlayVisible = windowController.isPerformanceHudShowing,
        previousPackageName = previous?.packageName
    )
    // With no target snapshot the resolved foreground is null, and the stabiliser still decides
    // from the previous value.
    val resolvedForeground = pickerObservation.targetSnapshot?.let {
        foregroundAppResolver.resolve(
            visibleApps = it,
            overlayDisplayId = overlayDisplayId,
            excludedPackages = foregroundExcludedPackages,
            preferredPackage = previous?.packageName
        )
    }
    val stableForeground = updateCompactProfilePickerForeground(
        previous = performanceHudForeground.value,
        observed = resolvedForeground,
        ignoredPackages = foregroundIgnoredPackages,
        overlayObscuring = pickerObservation.isObscured
    )
    // Stored before returning, so the next pass sees it as its previous value.
    performanceHudForeground.value = stableForeground
    // The auto-tune package name is passed through even when auto-tune is inactive.
    return PerformanceHudSamplingContext(
        foreground = stableForeground,
        autoTuneActive = runtimeState.active,
        autoTunePackageName = runtimeState.packageName
    )
}
