/*
 * Parses each upstream Preferences snapshot into the app profile assignment list stored under the
 * storage's assignments key and emits that list to the wrapped collector.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import com.torvovik.clustertune.model.AppProfileAssignment
import kotlinx.coroutines.flow.FlowCollector

internal class AppProfileAssignmentsCollector(
    private val collector: FlowCollector<List<AppProfileAssignment>>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    /**
     * Emits once for every snapshot, even when this key is unchanged between snapshots.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            ProfileStorageCodec.parseAppProfileAssignments(
                value[storage.appProfileAssignmentsKey],
            ),
        )
    }
}
