/*
 * Exposes a Preferences flow as a flow of StoredNormalSettings. Each upstream update is re-decoded
 * by a new NormalSettingsCollector for every collection.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NormalSettingsFlow(
    private val flow: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<StoredNormalSettings> {
    override suspend fun collect(collector: FlowCollector<StoredNormalSettings>) {
        flow.collect(NormalSettingsCollector(collector, storage))
    }
}
