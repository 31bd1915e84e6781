package com.torvovik.clustertune.root.host

/**
 * One telemetry sample of a session. Frame values cover the frames presented since the previous
 * sample and are null without frame data; framesStale marks a sample in which no new frame came.
 */
data class HostAutoTelemetry(
    val sequence: Long,
    val timestampNanos: Long,
    val framesPerSecond: Double?,
    val p95FrameTimeMillis: Double?,
    val slowFrameRatio: Double?,
    val framesStale: Boolean,
    val cpuLoadPercent: Int?,
    val gpuBusyPercent: Int?,
    val message: String? = null,
)
