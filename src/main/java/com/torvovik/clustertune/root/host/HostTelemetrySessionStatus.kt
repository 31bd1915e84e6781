/*
 * Lists five session statuses; only ACTIVE forces a snapshot to carry a sessionId.
 */
package com.torvovik.clustertune.root.host

enum class HostTelemetrySessionStatus {
    ACTIVE,
    STOPPED,
    EXPIRED,
    STALE,
    UNAVAILABLE,
}
