/*
 * Pairs a session id with a host epoch; equality compares both fields.
 */
package com.torvovik.clustertune.root.host

data class HostTelemetrySessionHandle(
    val sessionId: String,
    val hostEpoch: Long,
)
