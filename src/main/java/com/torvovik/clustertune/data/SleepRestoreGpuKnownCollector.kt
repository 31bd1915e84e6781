/*
 * Reads the sleep-restore GPU-known flag from each Preferences snapshot, treating a missing key as
 * false.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SleepRestoreGpuKnownCollector(private val collector: FlowCollector<Boolean>, private val storage: ProfileStorage) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(value[storage.sleepRestoreGpuKnownKey] ?: false)
}
