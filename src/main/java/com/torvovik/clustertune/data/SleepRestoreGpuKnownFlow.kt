/*
 * Exposes the sleep-restore GPU-known flag as a cold flow: each collection subscribes to the
 * upstream preferences and emits one Boolean per snapshot via SleepRestoreGpuKnownCollector.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SleepRestoreGpuKnownFlow(private val upstream: Flow<Preferences>, private val storage: ProfileStorage) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            SleepRestoreGpuKnownCollector(collector, storage)
        )
    }
}
