/*
 * Runs each coordinator input through the coordinator's reconcile step while holding its reconcile
 * mutex, so reconciliations never overlap. Failures other than cancellation are logged instead of
 * ending collection.
 */
package com.torvovik.clustertune.apps

import android.util.Log
import com.torvovik.clustertune.apps.AppProfileCoordinator.CoordinatorInput
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class AppProfileReconcileCollector(
    private val coordinator: AppProfileCoordinator,
) : FlowCollector<CoordinatorInput> {
    override suspend fun emit(value: CoordinatorInput) {
        try {
            coordinator.reconcileMutex.withLock {
                coordinator.reconcile(value)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the collecting coroutine still stops when cancelled.
            throw error
        } catch (error: Throwable) {
            // A failed reconciliation is logged so collection keeps running.
            Log.e("AppProfileCoordinator", "App-profile reconciliation failed", error)
        }
    }
}
