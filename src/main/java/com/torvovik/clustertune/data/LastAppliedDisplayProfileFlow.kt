/*
 * Maps each upstream Preferences snapshot to the last applied display profile id by handing the
 * lookup to a collector built for each collection.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastAppliedDisplayProfileFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // A fresh collector wraps each downstream, so separate collections share no collector.
        upstream.collect(LastAppliedDisplayProfileFlowCollector(collector, storage))
    }
}
