package com.torvovik.clustertune.quicktuner

import com.torvovik.clustertune.data.PerformanceRepository
import com.torvovik.clustertune.data.PerformanceRepository.ApplyOutcome
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.TunerState
import kotlinx.coroutines.flow.first

/** The manual applies the quick tuner (the overlay's picker and the tile) makes. */
interface QuickTunerApplyRepository {
    suspend fun applyProfile(profile: PerformanceProfile, state: TunerState): Result<ApplyOutcome>

    /** Applies the state's current values as the manual profile. */
    suspend fun applyCurrent(state: TunerState): Result<ApplyOutcome>

    /** The setting that a toast names the profile once it is switched. */
    suspend fun showsProfileNameOnSwitch(): Boolean
}

/** Both go through the repository as manual requests and are recorded with [trigger]. */
class PerformanceQuickTunerApplyRepository(
    private val repository: PerformanceRepository,
    private val trigger: String = "Quick tuner",
) : QuickTunerApplyRepository {
    override suspend fun applyProfile(profile: PerformanceProfile, state: TunerState): Result<ApplyOutcome> =
        repository.applyProfile(profile, state, trigger)

    override suspend fun applyCurrent(state: TunerState): Result<ApplyOutcome> =
        repository.applyManualValues(state, trigger)

    override suspend fun showsProfileNameOnSwitch(): Boolean =
        repository.settingsStorage.settings.first().showProfileNameOnSwitch
}
