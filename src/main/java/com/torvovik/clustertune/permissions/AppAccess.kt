/*
 * Defines the kinds of access that are checked and returns the missing ones in declaration order;
 * app detection counts as missing when it is flagged unavailable.
 */
package com.torvovik.clustertune.permissions

enum class AppAccess {
    OVERLAY,
    APP_DETECTION,
    NOTIFICATIONS,
}

fun missingAppAccess(status: AppAccessStatus): List<AppAccess> = buildList {
    if (!status.overlayGranted) add(AppAccess.OVERLAY)
    if (status.appDetectionUnavailable) add(AppAccess.APP_DETECTION)
    if (!status.notificationsGranted) add(AppAccess.NOTIFICATIONS)
}
