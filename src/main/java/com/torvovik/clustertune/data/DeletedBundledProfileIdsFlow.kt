/*
 * Exposes the deleted bundled profile ids as a cold flow: each collection subscribes to the
 * upstream preferences and maps every snapshot through DeletedBundledProfileIdsCollector.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DeletedBundledProfileIdsFlow(private val upstream: Flow<Preferences>, private val storage: ProfileStorage) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(
            DeletedBundledProfileIdsCollector(collector, storage)
        )
    }
}
