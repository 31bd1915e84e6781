/*
 * Resolves the foreground app for the compact profile picker in two steps: pick a snapshot from
 * the current visible-window snapshots, then resolve that snapshot.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.apps.ForegroundAppInfo
import com.torvovik.clustertune.apps.VisibleAppWindowEvents

internal suspend fun OverlayHostService.resolveCompactForegroundApp(): ForegroundAppInfo? {
    // A null snapshot returns null before the resolver runs.
    val snapshot = compactProfilePickerTargetSnapshot(
        VisibleAppWindowEvents.snapshots.value,
        overlayDisplayId,
        foregroundExcludedPackages
    ) ?: return null
    return foregroundAppResolver.resolve(
        snapshot,
        overlayDisplayId,
        foregroundExcludedPackages
    )
}
