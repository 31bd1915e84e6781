/*
 * One frame reading: fps is required, p95 and slow ratio are optional, and staleness is flagged.
 */
package com.torvovik.clustertune.autotune

data class AdaptiveFrameMetrics(
    val fps: Double,
    val p95FrameTimeMillis: Double? = null,
    val slowFrameRatio: Double? = null,
    val isStale: Boolean = false
)
