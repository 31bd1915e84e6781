/*
 * HUD tuning state: a named fixed profile, or per-package auto-tune where configuredTargetFps
 * defaults to targetFps.
 */
package com.torvovik.clustertune.ui

sealed interface PerformanceHudTuneMode {
    data class FixedProfile(
        val profileName: String,
    ) : PerformanceHudTuneMode

    data class AutoTune(
        val packageName: String,
        val targetFps: Int,
        val targetRange: IntRange,
        val configuredTargetFps: Int = targetFps,
    ) : PerformanceHudTuneMode
}
