/*
 * Publishes the profile display order as a flow: each collection subscribes upstream anew and
 * forwards one decoded list per preferences emission, in upstream order.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DisplayOrderFlow(private val upstream: Flow<Preferences>, private val storage: ProfileStorage) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(
            DisplayOrderCollector(collector, storage)
        )
    }
}
