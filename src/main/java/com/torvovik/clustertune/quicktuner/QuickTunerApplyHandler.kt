package com.torvovik.clustertune.quicktuner

import android.widget.Toast
import com.torvovik.clustertune.data.PerformanceRepository.ApplyOutcome
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.TunerState

/**
 * Applies from the quick tuner and tells the user how it went. [showToast] takes the text and a
 * Toast length; [requestTileUpdate] runs after every apply that reached the device.
 */
class QuickTunerApplyHandler(
    private val repository: QuickTunerApplyRepository,
    private val showToast: (CharSequence, Int) -> Unit,
    private val requestTileUpdate: () -> Unit,
) {
    suspend fun applyProfile(state: TunerState, profile: PerformanceProfile): Result<ApplyOutcome> =
        report(repository.applyProfile(profile, state), profile.name)

    suspend fun applyCurrent(state: TunerState): Result<ApplyOutcome> =
        report(repository.applyCurrent(state), "Manual")

    // The hardware changed even when the normal settings could not be stored, so that still
    // counts as applied and the tile follows. Success names the profile only when the setting asks.
    private suspend fun report(result: Result<ApplyOutcome>, name: String): Result<ApplyOutcome> {
        result.fold(
            onSuccess = { outcome ->
                requestTileUpdate()
                if (!outcome.normalStatePersisted) showToast("Applied $name, but it could not be saved", Toast.LENGTH_SHORT)
                else if (repository.showsProfileNameOnSwitch()) showToast("Applied $name", Toast.LENGTH_SHORT)
            },
            onFailure = { showToast("Could not apply $name: ${it.message ?: it.javaClass.simpleName}", Toast.LENGTH_LONG) },
        )
        return result
    }
}
