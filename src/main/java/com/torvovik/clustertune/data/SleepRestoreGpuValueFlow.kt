/*
 * Wraps a Preferences flow so that collectors see only the sleep-restore GPU value string.
 * Collection of the upstream flow starts only when collect is called.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SleepRestoreGpuValueFlow(
    private val flow: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(SleepRestoreGpuValueCollector(collector, storage))
    }
}
