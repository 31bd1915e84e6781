/*
 * Maps each DataStore Preferences snapshot to the raw stored last GPU value string, and forwards
 * null when that key is absent.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LastGpuValueCollector(
    private val collector: FlowCollector<String?>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[storage.lastGpuValueKey])
    }
}
