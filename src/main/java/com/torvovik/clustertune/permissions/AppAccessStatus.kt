/*
 * Snapshot of access checks; app detection is treated as available by default.
 */
package com.torvovik.clustertune.permissions

data class AppAccessStatus(
    val overlayGranted: Boolean,
    val notificationsGranted: Boolean,
    val appDetectionUnavailable: Boolean = false,
)
