/*
 * Exposes the assignment list as a Flow: each collect call starts its own collection of upstream
 * and wraps the caller's collector so that every snapshot arrives parsed.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import com.torvovik.clustertune.model.AppProfileAssignment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppProfileAssignmentsFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<List<AppProfileAssignment>> {
    override suspend fun collect(collector: FlowCollector<List<AppProfileAssignment>>) {
        upstream.collect(AppProfileAssignmentsCollector(collector, storage))
    }
}
