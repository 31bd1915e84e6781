/*
 * Streams the stored sleep restore values as an Int-to-Int map, one map per upstream Preferences
 * snapshot, decoded by SleepRestoreValuesFlowCollector.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SleepRestoreValuesFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<Map<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<Int, Int>>) {
        upstream.collect(SleepRestoreValuesFlowCollector(collector, storage))
    }
}
