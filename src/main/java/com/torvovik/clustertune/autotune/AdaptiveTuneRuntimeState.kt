package com.torvovik.clustertune.autotune

/**
 * What Auto Tune is doing now, as the app shows it. `AdaptiveTuneRuntimeState()` is the idle state
 * before any run; a run that ended keeps its app and target with [active] false and [reason] set.
 */
data class AdaptiveTuneRuntimeState(
    val active: Boolean = false,
    val packageName: String? = null,
    val targetFps: Int? = null,
    val status: AdaptiveTuneStatus? = null,
    /** Why the last run ended; null while one runs. */
    val reason: AdaptiveTuneTermination? = null,
    val measuredFps: Double? = null,
    val p95FrameTimeMillis: Double? = null,
    /** The host's source of frame timing, null when it has none. */
    val frameBackend: String? = null,
    val message: String? = null,
    /** The host's monotonic time of the last sample, for the HUD graph. */
    val sampleTimestampNanos: Long? = null,
    val cpuLoadPercent: Int? = null,
    val gpuBusyPercent: Int? = null,
)
