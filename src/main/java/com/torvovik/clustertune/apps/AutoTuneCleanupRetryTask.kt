/*
 * Retries stopping Auto Tune for one cleanup signature, with each attempt run under the
 * coordinator's reconcile mutex and returning ABANDON, SUCCESS or RETRY to
 * retryAutoTuneCleanupWithBackoff. An attempt abandons when the coordinator, lease or pending
 * cleanup no longer matches what it was built for. Otherwise it asks the repository to stop Auto
 * Tune and rechecks the lease. A verified stop completes cleanup through the coordinator, and a
 * failed one is logged and retried. When the helper reports EXHAUSTED, the package name is logged.
 */
package com.torvovik.clustertune.apps

import android.util.Log
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class AutoTuneCleanupRetryTask(
    private val signature: AppProfileCoordinator.AutoTuneSignature,
    private val coordinator: AppProfileCoordinator,
    private val lease: Long,
    private val cleanupReason: String,
    private val releasePauseAfterCleanup: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Counts lambda invocations, so the first attempt's reason ends with "(retry 1)" and the
        // second with "(retry 2)".
        var retryAttempt = 0
        val outcome = retryAutoTuneCleanupWithBackoff(3, 1000L) {
            retryAttempt++
            coordinator.reconcileMutex.withLock {
                // Any of these means the state this task was built for is gone: a terminated
                // coordinator, a lost lease, a different cleanup signature, an Auto Tune session
                // now active, or no cleanup pending.
                if (coordinator.terminated ||
                    !AdaptiveTuneRuntime.isCoordinatorCurrent(lease) ||
                    coordinator.autoTuneCleanupSignature !=
                    signature ||
                    coordinator.activeAutoTune != null ||
                    !coordinator.autoTuneCleanupPending
                ) {
                    return@retryAutoTuneCleanupWithBackoff AutoTuneCleanupRetryDecision.ABANDON
                }
                val cleanupResult =
                    coordinator.repository.ensureAutoTuneStopped(
                        reason = "$cleanupReason (retry $retryAttempt)",
                        expectedCoordinatorLease = lease,
                    )
                // The lease is checked again after the stop call, so completion is recorded only
                // if this coordinator still holds it afterwards.
                if (!AdaptiveTuneRuntime.isCoordinatorCurrent(lease)) {
                    return@retryAutoTuneCleanupWithBackoff AutoTuneCleanupRetryDecision.ABANDON
                }
                // On success, completeAutoTuneCleanup receives the plain cleanupReason without the
                // retry suffix, along with this task's pause-release flag.
                if (cleanupResult.isSuccess) {
                    coordinator.completeAutoTuneCleanup(
                        signature = signature,
                        reason = cleanupReason,
                        expectedCoordinatorLease = lease,
                        releaseExternalTuningPause =
                            releasePauseAfterCleanup,
                    )
                    AutoTuneCleanupRetryDecision.SUCCESS
                } else {
                    Log.e(
                        "AppProfileCoordinator",
                        "Unable to verify Auto Tune cleanup " +
                            "on retry $retryAttempt",
                        cleanupResult.exceptionOrNull(),
                    )
                    AutoTuneCleanupRetryDecision.RETRY
                }
            }
        }
        // Other outcomes end without logging here.
        if (outcome == AutoTuneCleanupRetryOutcome.EXHAUSTED) {
            Log.e(
                "AppProfileCoordinator",
                "Auto Tune cleanup retries exhausted for " +
                    signature.packageName,
            )
        }
    }
}
