/*
 * Turns each preferences snapshot into an Int-to-Int map and passes it on to the wrapped
 * collector.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ProfileStorageLastValuesCollector(
    private val collector: FlowCollector<Map<Int, Int>>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If the key is absent, the lookup gives null, and parseIntMap receives that null.
        collector.emit(ProfileStorageCodec.parseIntMap(value[storage.lastValuesKey]))
    }
}
