/*
 * Carries out a manual settings apply for an external API request and turns its result into either
 * an applied response or an ExternalApiFailure with an error code. Repository work comes in as
 * function parameters. run allocates a request token, passes it to applyValues with an optional
 * revision check, and maps each failure to "superseded", a conflict, or "apply_failed". On success
 * it checks that the token is still current and that the normal state was persisted. It then
 * records the switch, runs afterApply, and rereads the stored revision; failures in these last
 * steps only raise warnings.
 */
package com.torvovik.clustertune.api

import com.torvovik.clustertune.data.PerformanceRepository
import com.torvovik.clustertune.data.StoredNormalSettings
import com.torvovik.clustertune.model.TunerState

/** Applies manual settings requested through the external API. */
internal class ExternalApiManualApply(
    private val applyValues: suspend (
        TunerState,
        ExternalApiTarget,
        Long,
        (suspend () -> Boolean)?,
    ) -> Result<PerformanceRepository.ApplyOutcome>,
    private val readStoredNormal: suspend () -> StoredNormalSettings,
    private val recordSwitch: suspend (String, String?) -> Unit,
    private val afterApply: () -> Unit,
    private val onWarning: (String, Throwable) -> Unit,
    private val allocateToken: () -> Long =
        PerformanceRepository.Companion::allocateManualRequestToken,
    private val isTokenCurrent: (Long) -> Boolean =
        PerformanceRepository.Companion::isManualRequestCurrent,
) {
    suspend fun run(
        state: TunerState,
        target: ExternalApiTarget,
        expectedRevision: String?,
    ): ExternalApiApplied {
        // The token is taken before applying so that the isTokenCurrent check after the apply can
        // tell whether a newer manual request started meanwhile.
        val token = allocateToken()
        // With an expected revision, the apply only proceeds while the stored revision still matches it.
        val result = applyValues(
            state,
            target,
            token,
            expectedRevision?.let { expected ->
                suspend { normalRevision(readStoredNormal()) == expected }
            },
        )
        // This block always throws, so getOrThrow below runs only on a successful result.
        result.exceptionOrNull()?.let { throwable ->
            throw when (throwable) {
                is PerformanceRepository.SupersededManualApplyException -> ExternalApiFailure(
                    errorCode = "superseded",
                    message = "A newer manual request superseded this request",
                )
                // Report a conflict with the current stored revision, or none if it cannot be read.
                is PerformanceRepository.ApplyPreconditionFailedException ->
                    conflict(runCatching { normalRevision(readStoredNormal()) }.getOrNull())
                else -> ExternalApiFailure(
                    errorCode = "apply_failed",
                    message = throwable.message ?: "The settings could not be applied",
                )
            }
        }
        val outcome = result.getOrThrow()
        // The hardware has already changed at this point, but a newer token means this request's
        // values may already be overwritten, so it reports superseded instead of success.
        if (!isTokenCurrent(token)) {
            throw ExternalApiFailure(
                errorCode = "superseded",
                message =
                    "Hardware was updated, but a newer manual request superseded it. " +
                        "Read state.get and tuning.get.",
            )
        }
        if (!outcome.normalStatePersisted) {
            throw ExternalApiFailure(
                errorCode = "persistence_failed",
                message = "Hardware was updated, but the saved settings could not be stored. " +
                    "Read tuning.get before retrying.",
            )
        }
        // Without a profile id, the switch is recorded under a fixed id, and profileName may be
        // null.
        val profileId = target.profileId ?: "virtual_manual"
        // Recording and tile refresh failures only reach onWarning, and the apply is still
        // reported as succeeded.
        runCatching { recordSwitch(profileId, target.profileName) }
            .onFailure { onWarning("Applied settings could not be recorded in History", it) }
        runCatching(afterApply).onFailure {
            onWarning("Quick Settings tile could not be refreshed", it)
        }
        // If the stored settings cannot be read, the response carries a null revision.
        val revision = runCatching { normalRevision(readStoredNormal()) }
            .onFailure { onWarning("Saved settings could not be read after apply", it) }
            .getOrNull()
        // The response reports the values in the outcome, not the ones in the requested state.
        return ExternalApiApplied(
            maximums = outcome.actualValues,
            gpuMaximum = outcome.actualGpuMaxFrequencyHz,
            revision = revision,
        )
    }
}
