/*
 * Reacts to each visible-app snapshot while the compact profile picker is showing. It observes the
 * snapshot against the overlay display and excluded packages, resolves a foreground app on the
 * Default dispatcher, and hands the result to the service with the picker's mode, assignments and
 * session token. The package the service currently holds is the baseline for both observation and
 * resolution.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.apps.ForegroundAppInfo
import com.torvovik.clustertune.apps.VisibleAppSnapshot
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.ui.CompactOverlayMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class CompactProfilePickerCollector(
    private val service: OverlayHostService,
    private val mode: CompactOverlayMode,
    private val assignments: List<AppProfileAssignment>,
    private val sessionToken: Long,
) : FlowCollector<VisibleAppSnapshot> {
    override suspend fun emit(value: VisibleAppSnapshot) {
        // Snapshots that arrive after the picker window is hidden are dropped, so no detection is
        // applied to a closed picker.
        if (!service.windowController.isShowing(OverlayType.COMPACT_PROFILE_PICKER)) return
        val baseline = service.compactProfilePickerForeground.value?.packageName
        val snapshot = observeCompactProfilePickerSnapshot(
            snapshot = value,
            overlayDisplayId = service.overlayDisplayId,
            excludedPackages = service.foregroundExcludedPackages,
            overlayVisible = true,
            previousPackageName = baseline,
        )
        // Resolution is only attempted when the observation found a package; the
        // previously shown package is passed as the preferred candidate.
        val foreground: ForegroundAppInfo? = snapshot.packageName?.let {
            withContext(Dispatchers.Default) {
                service.foregroundAppResolver.resolve(
                    visibleApps = requireNotNull(snapshot.targetSnapshot),
                    overlayDisplayId = service.overlayDisplayId,
                    excludedPackages = service.foregroundExcludedPackages,
                    preferredPackage = baseline,
                )
            }
        }
        // A null foreground is still passed on when the observation found no package, together
        // with the observation's obscured flag.
        service.applyCompactProfilePickerForegroundDetection(
            rawForeground = foreground,
            appsObscured = snapshot.isObscured,
            mode = mode,
            assignments = assignments,
            sessionToken = sessionToken,
        )
    }
}
