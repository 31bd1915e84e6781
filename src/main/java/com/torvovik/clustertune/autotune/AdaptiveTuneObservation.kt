package com.torvovik.clustertune.autotune

/**
 * One telemetry sample of a session. [metrics] is null while the host has no frame timing for the
 * app.
 */
data class AdaptiveTuneObservation(
    val metrics: AdaptiveFrameMetrics?,
    val timestampNanos: Long,
    val cpuLoadPercent: Int? = null,
    val gpuBusyPercent: Int? = null,
    val message: String? = null,
)
