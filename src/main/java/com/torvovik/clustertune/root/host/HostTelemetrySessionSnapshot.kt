/*
 * Holds one telemetry session state, checked when built, and derives a handle from its id and
 * epoch.
 */
package com.torvovik.clustertune.root.host

data class HostTelemetrySessionSnapshot(
    val sessionId: String?,
    val hostEpoch: Long,
    val status: HostTelemetrySessionStatus,
    val targetFps: Int,
    val telemetry: HostAutoTelemetry? = null,
    val message: String? = null,
) {
    /**
     * Construction throws IllegalArgumentException for a negative targetFps or an ACTIVE status
     * with a null sessionId; a targetFps of zero passes.
     */
    init {
        require(targetFps >= 0) { "invalid target FPS" }
        require(status != HostTelemetrySessionStatus.ACTIVE || sessionId != null) {
            "active telemetry session requires a handle"
        }
    }

    /**
     * Null when sessionId is null; otherwise a new handle is built on each read.
     */
    val handle: HostTelemetrySessionHandle?
        get() = sessionId?.let { HostTelemetrySessionHandle(sessionId = it, hostEpoch = hostEpoch) }
}
