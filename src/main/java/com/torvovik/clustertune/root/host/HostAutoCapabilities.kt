package com.torvovik.clustertune.root.host

/**
 * What the host's telemetry source can measure; without frame metrics Auto Tune has nothing to
 * steer by.
 */
data class HostAutoCapabilities(
    val frameMetrics: Boolean,
)
