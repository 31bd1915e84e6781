/*
 * Adapts each Preferences snapshot into the set of deleted bundled profile ids, emitting an empty
 * set when that key is absent.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DeletedBundledProfileIdsCollector(
    private val collector: FlowCollector<Set<String>>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(value[storage.deletedBundledProfileIdsKey] ?: emptySet())
}
