/*
 * Applies the tuner state chosen in the compact profile picker overlay, either by storing it as
 * the foreground app's assignment or by applying it directly through a quick-tuner handler. The
 * work runs inside runCompactProfilePickerMutationIfCurrent, guarded by a check that passes when
 * no app is given or when ensureCurrentCompactProfilePickerTarget accepts the app and session
 * token. When a profile is given, the view model is told an apply has begun, and a finally block
 * reports that it finished.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.apps.ForegroundAppInfo
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.model.TunerState
import com.torvovik.clustertune.quicktuner.PerformanceQuickTunerApplyRepository
import com.torvovik.clustertune.quicktuner.QuickTunerApplyHandler
import com.torvovik.clustertune.tile.QuickSettingsTileRefresher
import com.torvovik.clustertune.ui.SingleToast
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.applyCurrentFromOverlayBlock(
    foregroundApp: ForegroundAppInfo?,
    service: OverlayHostService,
    sessionToken: Long,
    assignmentProfile: PerformanceProfile?,
    appProfileEnabled: Boolean,
    customMaxFrequencies: Map<Int, Int>?,
    state: TunerState,
) {
    runCompactProfilePickerMutationIfCurrent(foregroundApp, {
        foregroundApp == null ||
            service.ensureCurrentCompactProfilePickerTarget(foregroundApp, sessionToken)
    }) {
        // A null profile begins no apply, so applyToken stays null and finishApplyingProfile is
        // skipped.
        val applyToken = assignmentProfile?.let { service.viewModel.beginApplyingProfile(it.id) }
        try {
            // Without a foreground app, or with per-app profiles off, the state is applied
            // directly instead of being stored.
            if (foregroundApp != null && appProfileEnabled) {
                service.viewModel.saveAppProfileAssignmentAwait(
                    packageName = foregroundApp.packageName,
                    appLabel = foregroundApp.label,
                    profileId = assignmentProfile?.id,
                    customMaxFrequencies = customMaxFrequencies.orEmpty(),
                    customGpuFrequencyHz = if (assignmentProfile == null) {
                        state.currentGpuMaxFrequencyHz
                    } else {
                        null
                    },
                    controls = (if (assignmentProfile == null) state.currentControls else null)
                        ?: ProfileControls(),
                )
                service.dismissOverlay(OverlayType.COMPACT_PROFILE_PICKER)
            } else {
                val applyHandler = QuickTunerApplyHandler(
                    repository = PerformanceQuickTunerApplyRepository(service.container.repository),
                    showToast = { message, duration ->
                        SingleToast.show(service.applicationContext, message, duration)
                    },
                    requestTileUpdate = {
                        QuickSettingsTileRefresher.requestUpdate(service.applicationContext)
                    },
                )
                // Only a successful result goes on to clear the assignment or dismiss the overlay,
                // so a failed apply leaves the picker open.
                val applyResult = applyHandler.applyCurrent(state)
                if (applyResult.isSuccess) {
                    // After the suspending apply, the target is checked again with the same
                    // session token. If that check fails, nothing is deleted and the overlay
                    // stays.
                    if (foregroundApp == null) {
                        service.dismissOverlay(OverlayType.COMPACT_PROFILE_PICKER)
                    } else if (service.ensureCurrentCompactProfilePickerTarget(foregroundApp, sessionToken)) {
                        // Applying without a per-app profile clears the app's stored assignment.
                        service.viewModel.deleteAppProfileAssignmentAwait(foregroundApp.packageName)
                        service.dismissOverlay(OverlayType.COMPACT_PROFILE_PICKER)
                    }
                }
            }
        } finally {
            if (applyToken != null) {
                service.viewModel.finishApplyingProfile(applyToken)
            }
        }
    }
}
