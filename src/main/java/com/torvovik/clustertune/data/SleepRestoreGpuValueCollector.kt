/*
 * Reads the sleep-restore GPU value string from each Preferences snapshot and forwards it
 * unchanged, or forwards null when the key is unset.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SleepRestoreGpuValueCollector(
    private val collector: FlowCollector<String?>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[storage.sleepRestoreGpuValueKey])
    }
}
