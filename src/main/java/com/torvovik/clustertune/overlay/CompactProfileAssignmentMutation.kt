/*
 * Saves or deletes the foreground app's profile assignment chosen in the compact picker, after
 * confirming the picker still targets that app in this session. The branches are checked in order,
 * so which non-null argument comes first decides what is stored. Both normal exits clear
 * service.compactAssignmentMutationJob and call stopIfIdle. An exception from a save skips that
 * cleanup.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.apps.ForegroundAppInfo
import com.torvovik.clustertune.model.PerformanceProfile

internal class CompactProfileAssignmentMutation(
    private val service: OverlayHostService,
    private val app: ForegroundAppInfo,
    private val sessionToken: Long,
    private val profile: PerformanceProfile?,
    private val customValues: Map<Int, Int>?,
    private val customGpuMaxFrequencyHz: Int?,
    private val autoTuneTargetFps: Int?,
) {
    suspend fun run() {
        // A stale target ends the job without writing anything.
        if (!service.ensureCurrentCompactProfilePickerTarget(app, sessionToken)) {
            service.compactAssignmentMutationJob = null
            service.stopIfIdle()
            return
        }
        when {
            // Example: all four arguments null deletes the assignment, while only
            // autoTuneTargetFps = 60 falls through to the auto-tune branch.
            profile == null && customValues == null && customGpuMaxFrequencyHz == null && autoTuneTargetFps == null ->
                service.viewModel.deleteAppProfileAssignmentAwait(app.packageName)
            // A profile takes precedence, and any custom or auto-tune values passed with it are
            // ignored.
            profile != null -> service.viewModel.saveAppProfileAssignmentAwait(
                packageName = app.packageName,
                appLabel = app.label,
                profileId = profile.id,
            )
            // An auto-tune target beats custom values and is saved with no profile id.
            autoTuneTargetFps != null -> service.viewModel.saveAppProfileAssignmentAwait(
                packageName = app.packageName,
                appLabel = app.label,
                profileId = null,
                autoTuneTargetFps = autoTuneTargetFps,
            )
            else -> service.viewModel.saveAppProfileAssignmentAwait(
                packageName = app.packageName,
                appLabel = app.label,
                profileId = profile?.id,
                customValues = customValues ?: emptyMap(),
                customGpuMaxFrequencyHz = customGpuMaxFrequencyHz,
                autoTuneTargetFps = null,
            )
        }
        service.compactAssignmentMutationJob = null
        service.stopIfIdle()
    }
}
