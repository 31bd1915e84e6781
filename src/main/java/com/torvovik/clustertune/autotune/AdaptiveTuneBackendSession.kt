package com.torvovik.clustertune.autotune

import com.torvovik.clustertune.data.PerformanceRepository

/**
 * A running Auto Tune session of the host: the ceilings it may step, from the base ceilings it
 * started at.
 */
class AdaptiveTuneBackendSession internal constructor(
    internal val context: PerformanceRepository.AutoTuneContext,
    val cpuPolicies: List<AdaptiveCpuPolicy>,
    val gpu: AdaptiveGpuDomain?,
    /** The host's source of frame timing, null when it has none. */
    val frameBackend: String?,
) {
    val targetFps: Int get() = context.targetFps
}
