/*
 * Reads the last applied display profile key from each snapshot and forwards it, emitting null
 * whenever the key is absent.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LastAppliedDisplayProfileFlowCollector(
    private val downstream: FlowCollector<String?>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[storage.lastAppliedDisplayProfileKey])
    }
}
