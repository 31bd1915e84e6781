/*
 * Performs one Auto Tune cleanup attempt after app-profile automation stops, returning a decision
 * for a retry loop. Under the reconcile mutex it abandons if the lease or the pending signature
 * has changed. Otherwise it asks the repository to stop Auto Tune and rechecks the lease before
 * completing cleanup. The attempt count is held in a Ref.IntRef passed in from outside, so it
 * persists across invocations.
 */
package com.torvovik.clustertune.apps

import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

internal class RetryCleanupAfterCoordinatorStopOutcome(
    private val retryAttempt: Ref.IntRef,
    private val coordinator: AppProfileCoordinator,
    private val lease: Long,
    private val signature: AppProfileCoordinator.AutoTuneSignature,
) {
    suspend operator fun invoke(): AutoTuneCleanupRetryDecision {
        retryAttempt.element++
        coordinator.reconcileMutex.withLock {
            // Only the lease, the signature and the pending flag are checked here, not terminated
            // or activeAutoTune.
            if (!AdaptiveTuneRuntime.isCoordinatorCurrent(lease) ||
                coordinator.autoTuneCleanupSignature != signature ||
                !coordinator.autoTuneCleanupPending
            ) {
                return AutoTuneCleanupRetryDecision.ABANDON
            }
            val cleanupVerified =
                coordinator.repository
                    .ensureAutoTuneStopped(
                        reason =
                            "App profile automation stopped " +
                                "(retry ${retryAttempt.element})",
                        expectedCoordinatorLease = lease,
                    ).isSuccess
            // Rechecked after the stop call, so a lease lost during it yields ABANDON rather than
            // a completion.
            if (!AdaptiveTuneRuntime.isCoordinatorCurrent(lease)) {
                return AutoTuneCleanupRetryDecision.ABANDON
            }
            return if (cleanupVerified) {
                // Passes false for releaseExternalTuningPause and a fixed reason without the retry
                // suffix.
                coordinator.completeAutoTuneCleanup(
                    signature = signature,
                    reason = "App profile automation stopped",
                    expectedCoordinatorLease = lease,
                    releaseExternalTuningPause = false,
                )
                AutoTuneCleanupRetryDecision.SUCCESS
            } else {
                AutoTuneCleanupRetryDecision.RETRY
            }
        }
    }
}
