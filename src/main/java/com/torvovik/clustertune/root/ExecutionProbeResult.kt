package com.torvovik.clustertune.root

/** A probe's answer; message says why an unavailable method cannot be used. */
data class ExecutionProbeResult(
    val available: Boolean,
    val message: String? = null,
)
