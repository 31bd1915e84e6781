/*
 * Forwards the stored sleep-restore display profile from each Preferences snapshot, emitting null
 * rather than a default when the key is absent.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SleepRestoreDisplayProfileCollector(private val collector: FlowCollector<String?>, private val storage: ProfileStorage) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(value[storage.sleepRestoreDisplayProfileKey])
}
