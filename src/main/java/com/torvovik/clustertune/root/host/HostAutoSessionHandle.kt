package com.torvovik.clustertune.root.host

/**
 * Names one Auto Tune session of one host run; the epoch tells a restarted host's sessions apart.
 */
data class HostAutoSessionHandle(
    val sessionId: String,
    val hostEpoch: Long,
)
