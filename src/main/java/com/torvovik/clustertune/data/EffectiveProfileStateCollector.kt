/*
 * Parses each upstream Preferences snapshot into the effective profile state stored under the
 * storage's state key and emits it downstream, where the type allows null.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import com.torvovik.clustertune.model.EffectiveProfileState
import kotlinx.coroutines.flow.FlowCollector

internal class EffectiveProfileStateCollector(
    private val collector: FlowCollector<EffectiveProfileState?>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    /**
     * Emits for every snapshot; the key lookup yields null when the key is absent.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            ProfileStorageCodec.parseEffectiveProfileState(
                value[storage.effectiveProfileStateKey],
            ),
        )
    }
}
