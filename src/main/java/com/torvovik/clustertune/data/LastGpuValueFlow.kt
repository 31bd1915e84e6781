/*
 * Wraps a Preferences flow so that collectors receive only the last GPU value string. Each
 * upstream emission is adapted through LastGpuValueCollector.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastGpuValueFlow(
    private val flow: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(LastGpuValueCollector(collector, storage))
    }
}
