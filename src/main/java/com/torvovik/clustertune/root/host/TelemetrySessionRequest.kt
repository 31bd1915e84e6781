/*
 * Immutable, value-compared request settings whose defaults are no package name, target FPS 0 and
 * a 15,000 ms heartbeat timeout.
 */
package com.torvovik.clustertune.root.host

data class TelemetrySessionRequest(
    val packageName: String? = null,
    val targetFps: Int = 0,
    val heartbeatTimeoutMs: Long = 15_000L,
)
