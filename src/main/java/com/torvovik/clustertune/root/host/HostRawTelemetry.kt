package com.torvovik.clustertune.root.host

/**
 * One reading of a telemetry source: the recent frames of the app, or null with the reason.
 */
internal data class HostRawTelemetry(
    val frames: HostFrameWindow?,
    val message: String? = null,
)
