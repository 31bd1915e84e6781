package com.torvovik.clustertune.overlay

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.Log
import com.torvovik.clustertune.apps.ForegroundAppInfo
import com.torvovik.clustertune.apps.VisibleAppSnapshot
import com.torvovik.clustertune.apps.nominalDisplayRefreshRateFps
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** What one visible-apps snapshot says about the picker's display. */
internal data class CompactProfilePickerObservation(
    /** The display's app windows, without the excluded packages; null when none is left. */
    val targetSnapshot: VisibleAppSnapshot?,
    /** The app on top there, or null. */
    val packageName: String?,
    /** An excluded window (an overlay, the system UI) has the focus, so the apps below are hidden. */
    val isObscured: Boolean,
)

private val compactProfilePickerMutations = Mutex()

/** Runs one picker mutation at a time, and only while [isCurrent] holds for [foregroundApp]. */
internal suspend fun runCompactProfilePickerMutationIfCurrent(
    foregroundApp: ForegroundAppInfo?,
    isCurrent: () -> Boolean,
    mutation: suspend () -> Unit,
) = compactProfilePickerMutations.withLock {
    if (isCurrent()) mutation() else Log.i("OverlayHostService", "Picker moved on; nothing changed for ${foregroundApp?.packageName}")
}

/** The windows of [snapshot] on [overlayDisplayId] that are not of [excludedPackages]; null when none is. */
internal fun compactProfilePickerTargetSnapshot(
    snapshot: VisibleAppSnapshot,
    overlayDisplayId: Int,
    excludedPackages: Set<String>,
): VisibleAppSnapshot? =
    snapshot.windows.filter { it.displayId == overlayDisplayId && it.packageName !in excludedPackages }
        .takeIf { it.isNotEmpty() }
        ?.let { snapshot.copy(windows = it) }

/**
 * Observes [snapshot] for the picker or the HUD. While one of this app's overlays shows
 * ([overlayVisible]) an empty display means the overlay covers it, which counts as obscured too.
 */
internal fun observeCompactProfilePickerSnapshot(
    snapshot: VisibleAppSnapshot,
    overlayDisplayId: Int,
    excludedPackages: Set<String>,
    overlayVisible: Boolean,
    previousPackageName: String?,
): CompactProfilePickerObservation {
    val target = compactProfilePickerTargetSnapshot(snapshot, overlayDisplayId, excludedPackages)
    val obscured = snapshot.windows.any { it.displayId == overlayDisplayId && it.focused && it.packageName in excludedPackages } ||
        (overlayVisible && target == null)
    return CompactProfilePickerObservation(target, target?.let { topPackageName(it, previousPackageName) }, obscured)
}

/**
 * The foreground to show: the observed app, unless it is ignored or absent while the apps are
 * obscured, in which case the one before stays.
 */
internal fun updateCompactProfilePickerForeground(
    previous: ForegroundAppInfo?,
    observed: ForegroundAppInfo?,
    ignoredPackages: Set<String>,
    overlayObscuring: Boolean,
): ForegroundAppInfo? = when {
    observed != null && observed.packageName !in ignoredPackages -> observed
    observed != null || overlayObscuring -> previous
    else -> null
}

// The focused window is on top; without one, [preferredPackage] if it is still visible, else the
// window active last.
private fun topPackageName(snapshot: VisibleAppSnapshot, preferredPackage: String?): String? =
    snapshot.windows.firstOrNull { it.focused }?.packageName
        ?: preferredPackage?.takeIf { preferred -> snapshot.windows.any { it.packageName == preferred } }
        ?: snapshot.windows.maxByOrNull { it.lastActiveTime }?.packageName

/** Names the app on top of a display's windows, with its label and the display's refresh rate. */
class ForegroundAppResolver(private val context: Context) {
    fun resolve(
        visibleApps: VisibleAppSnapshot,
        overlayDisplayId: Int,
        excludedPackages: Set<String>,
        preferredPackage: String? = null,
    ): ForegroundAppInfo? {
        val target = compactProfilePickerTargetSnapshot(visibleApps, overlayDisplayId, excludedPackages) ?: return null
        val packageName = topPackageName(target, preferredPackage) ?: return null
        val label = runCatching {
            context.packageManager.run { getApplicationLabel(getApplicationInfo(packageName, 0)).toString() }
        }.getOrDefault(packageName)
        val refreshRate = context.getSystemService(DisplayManager::class.java)?.getDisplay(overlayDisplayId)
            ?.refreshRate?.let(::nominalDisplayRefreshRateFps)
        return ForegroundAppInfo(packageName = packageName, label = label, currentRefreshRateFps = refreshRate)
    }
}
