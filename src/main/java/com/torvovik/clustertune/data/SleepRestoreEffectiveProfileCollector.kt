/*
 * Maps each Preferences snapshot to the sleep-restore EffectiveProfileState by passing the stored
 * raw value, possibly null, straight to ProfileStorageCodec.parseEffectiveProfileState and
 * emitting its result.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import com.torvovik.clustertune.model.EffectiveProfileState
import kotlinx.coroutines.flow.FlowCollector

class SleepRestoreEffectiveProfileCollector(
    private val collector: FlowCollector<EffectiveProfileState?>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(
        ProfileStorageCodec.parseEffectiveProfileState(value[storage.sleepRestoreEffectiveProfileKey]),
    )
}
