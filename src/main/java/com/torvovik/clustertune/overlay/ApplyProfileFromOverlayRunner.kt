/*
 * Applies a performance profile chosen in the compact profile picker overlay, or only records it
 * as the foreground app's assignment. run hands applyProfile to
 * runCompactProfilePickerMutationIfCurrent together with a check that the picker still targets the
 * same app in the same session. applyProfile wraps its work between beginApplyingProfile and
 * finishApplyingProfile on the view model. The picker is dismissed only once the save or the apply
 * has succeeded.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.apps.ForegroundAppInfo
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.TunerState
import com.torvovik.clustertune.quicktuner.PerformanceQuickTunerApplyRepository
import com.torvovik.clustertune.quicktuner.QuickTunerApplyHandler
import com.torvovik.clustertune.tile.QuickSettingsTileRefresher
import com.torvovik.clustertune.ui.SingleToast

internal class ApplyProfileFromOverlayRunner(
    private val service: OverlayHostService,
    private val state: TunerState,
    private val profile: PerformanceProfile,
    private val sessionToken: Long,
    private val foregroundApp: ForegroundAppInfo?,
    private val appProfileEnabled: Boolean,
) {
    suspend fun run() {
        runCompactProfilePickerMutationIfCurrent(
            foregroundApp,
            { foregroundApp == null || service.ensureCurrentCompactProfilePickerTarget(foregroundApp, sessionToken) },
            ::applyProfile,
        )
    }

    private suspend fun applyProfile() {
        // The returned token is handed back to finishApplyingProfile in the finally block, so the
        // applying state is ended even after an early return or an exception.
        val applyToken = service.viewModel.beginApplyingProfile(profile.id)
        try {
            if (foregroundApp != null && appProfileEnabled) {
                // App profile enabled: only save the profile assignment for the app,
                // the profile is not applied here.
                service.viewModel.saveAppProfileAssignmentAwait(
                    packageName = foregroundApp.packageName,
                    appLabel = foregroundApp.label,
                    profileId = profile.id,
                )
            } else {
                // Otherwise apply the profile now and, for a foreground app,
                // then save or clear its assignment.
                val handler = QuickTunerApplyHandler(
                    repository = PerformanceQuickTunerApplyRepository(service.container.repository),
                    showToast = { text, duration ->
                        SingleToast.show(service.applicationContext, text, duration)
                    },
                    requestTileUpdate = {
                        QuickSettingsTileRefresher.requestUpdate(service.applicationContext)
                    },
                )
                // The handler is built afresh on each apply; its callbacks show toasts and request
                // a Quick Settings tile refresh.
                val applyResult = handler.applyProfile(state = state, profile = profile)
                // A failed apply leaves the picker open.
                if (!applyResult.isSuccess) return
                if (foregroundApp != null) {
                    // The picker stays open when it no longer targets this app.
                    if (!service.ensureCurrentCompactProfilePickerTarget(foregroundApp, sessionToken)) return
                    if (appProfileEnabled) {
                        service.viewModel.saveAppProfileAssignmentAwait(
                            packageName = foregroundApp.packageName,
                            appLabel = foregroundApp.label,
                            profileId = profile.id,
                        )
                    } else {
                        // Reaching this line means an app is present and app profiles are off, so
                        // the app's stored assignment is deleted once the profile has applied.
                        service.viewModel.deleteAppProfileAssignmentAwait(foregroundApp.packageName)
                    }
                }
            }
            // Every early return above skips this, so the overlay is closed only after the
            // assignment is saved or the apply succeeds.
            service.dismissOverlay(OverlayType.COMPACT_PROFILE_PICKER)
        } finally {
            service.viewModel.finishApplyingProfile(applyToken)
        }
    }
}
