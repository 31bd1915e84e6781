package com.torvovik.clustertune.root.host

/**
 * An Auto Tune session as the host sees it. restoreComplete tells whether the ceilings went back to
 * the checkpoint when the session ended; message says what failed.
 */
data class HostAutoSessionSnapshot(
    val sessionId: String?,
    val hostEpoch: Long,
    val status: HostTelemetrySessionStatus,
    val packageName: String?,
    val targetFps: Int,
    val capabilities: HostAutoCapabilities? = null,
    val telemetry: HostAutoTelemetry? = null,
    val restoreComplete: Boolean = true,
    val message: String? = null,
) {
    init {
        require(status != HostTelemetrySessionStatus.ACTIVE || sessionId != null) {
            "active auto session requires a handle"
        }
    }

    val handle: HostAutoSessionHandle?
        get() = sessionId?.let { HostAutoSessionHandle(sessionId = it, hostEpoch = hostEpoch) }
}
