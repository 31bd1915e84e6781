package com.torvovik.clustertune.apps

import kotlinx.coroutines.delay

/** What one attempt of an Auto Tune cleanup retry found. */
internal enum class AutoTuneCleanupRetryDecision {
    SUCCESS,
    RETRY,
    ABANDON,
}

internal enum class AutoTuneCleanupRetryOutcome {
    SUCCEEDED,
    ABANDONED,
    EXHAUSTED,
}

/**
 * Runs [attempt] up to [attempts] times, each after a pause that starts at [initialDelayMillis]
 * and doubles; the first pause comes before the first attempt, as the caller's own try just
 * failed.
 */
internal suspend fun retryAutoTuneCleanupWithBackoff(
    attempts: Int,
    initialDelayMillis: Long,
    attempt: suspend () -> AutoTuneCleanupRetryDecision,
): AutoTuneCleanupRetryOutcome {
    var pause = initialDelayMillis
    repeat(attempts) {
        delay(pause)
        when (attempt()) {
            AutoTuneCleanupRetryDecision.SUCCESS -> return AutoTuneCleanupRetryOutcome.SUCCEEDED
            AutoTuneCleanupRetryDecision.ABANDON -> return AutoTuneCleanupRetryOutcome.ABANDONED
            AutoTuneCleanupRetryDecision.RETRY -> pause *= 2
        }
    }
    return AutoTuneCleanupRetryOutcome.EXHAUSTED
}
