/*
 * Forwards the selected profile key of each snapshot downstream, emitting null whenever the key is
 * not set.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class SelectedProfileIdFlowCollector(
    private val downstream: FlowCollector<String?>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[storage.selectedProfileKey])
    }
}
