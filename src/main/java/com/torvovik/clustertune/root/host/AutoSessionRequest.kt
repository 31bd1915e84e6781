/*
 * Pairs a package with a target fps; the heartbeat timeout defaults to 15,000 ms.
 */
package com.torvovik.clustertune.root.host

data class AutoSessionRequest(
    val packageName: String,
    val targetFps: Int,
    val heartbeatTimeoutMs: Long = 15_000,
    val baseline: ApplyRequest? = null,
)
