/*
 * Connects the external API's backend interface to the app's container. Reads take the first value
 * from repository, profile and settings flows. The apply method goes through an
 * ExternalApiManualApply that is built once per backend and is wired to the repository, profile
 * storage, the tile and logging. Assignment calls return whatever the repository returns. Calls to
 * start app detection are made only when detection reports that it is unavailable.
 */
package com.torvovik.clustertune.api

import android.content.Context
import android.util.Log

import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.apps.AppDetectionService
import com.torvovik.clustertune.apps.AppDetectionState
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.TunerState
import com.torvovik.clustertune.tile.PerformanceTileService

import kotlinx.coroutines.flow.first

internal class PerformanceExternalApiBackend(
    private val container: AppContainer,
    private val context: Context,
    private val callerLabel: String,
) : ExternalApiBackend {
    /**
     * When the target has no profileId, the source note falls back to "virtual_manual". The
     * expected revision becomes the undo generation, and callerLabel is put into every
     * profile-switch log entry.
     */
    private val manualApply = ExternalApiManualApply(
        applyValues = { state, target, revision, tileUndo ->
            container.repository.applyValues(
                policies = state.policies,
                maximums = target.maximums,
                gpuPolicy = state.gpuPolicy,
                gpuMaximum = target.gpuMaximum,
                isGpuStock = target.isStock,
                sourceNote = target.profileId ?: "virtual_manual",
                undoGeneration = revision,
                controlSnapshot = target.controls,
                prepareForUndo = tileUndo,
            )
        },
        readStoredNormal = { container.profileStorage.normalSettings.first() },
        recordSwitch = { from, to ->
            container.repository.logProfileSwitch(from, to, "External API \u00b7 $callerLabel")
        },
        afterApply = { PerformanceTileService.refreshActiveTile() },
        onWarning = { message, error -> Log.w(TAG, message, error) },
    )

    override suspend fun readState(): TunerState {
        // Each read first updates the resolver with the method id from the current settings, and
        // only then collects the repository state.
        container.privilegedExecutionResolver.setConfiguredMethodId(
            container.settingsStorage.settings.first().privilegedExecutionMethodId,
        )
        val state = container.repository.observeState().first()
        // This replaces whatever auto-tune runtime the repository state held with the current
        // value of AdaptiveTuneRuntime.
        return state.copy(autoTuneRuntime = AdaptiveTuneRuntime.state.value)
    }

    override suspend fun readContext(): ExternalApiContext {
        // Detection status is read at once as a snapshot. The other fields each wait for their own
        // flow's first value, so the context is not read atomically.
        val detection = AppDetectionState.status.value
        return ExternalApiContext(
            storedNormal = container.profileStorage.normalSettings.first(),
            effective = container.profileStorage.effectiveProfileState.first(),
            autoTuneEnabled = container.settingsStorage.settings.first().autoTuneEnabled,
            appDetectionConnected = detection.available,
            appDetectionError = detection.error,
        )
    }

    override suspend fun apply(
        state: TunerState,
        target: ExternalApiTarget,
        expectedRevision: String?,
    ): ExternalApiApplied = manualApply.run(state, target, expectedRevision)

    /**
     * This calls the two-argument appLabel overload with this backend's context.
     */
    override fun appLabel(packageName: String): String? = appLabel(context, packageName)

    override suspend fun saveAssignment(assignment: AppProfileAssignment): Boolean =
        container.repository.saveAppProfileAssignment(assignment)

    override suspend fun deleteAssignment(packageName: String): Boolean =
        container.repository.deleteAppProfileAssignment(packageName)

    override fun requestAppDetection() {
        // If starting the service throws, the error is logged at info level and swallowed, so the
        // API caller sees no failure.
        if (!AppDetectionState.status.value.available) {
            runCatching { AppDetectionService.start(context) }
                .onFailure { Log.i(TAG, "App detection could not be started from the API", it) }
        }
    }

    /**
     * The getter reads context.packageName on each access.
     */
    override val ownPackageName: String get() = context.packageName

    private companion object {
        const val TAG = "ClusterTuneApi"
    }
}
