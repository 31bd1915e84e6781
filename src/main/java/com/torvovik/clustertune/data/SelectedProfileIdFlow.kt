/*
 * Exposes the selected profile id from each upstream Preferences snapshot by wrapping the
 * downstream collector in SelectedProfileIdFlowCollector on each collection.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedProfileIdFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(SelectedProfileIdFlowCollector(collector, storage))
    }
}
