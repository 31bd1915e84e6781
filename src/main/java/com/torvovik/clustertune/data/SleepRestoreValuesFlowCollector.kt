/*
 * Decodes the sleep restore values entry of each snapshot with ProfileStorageCodec.parseIntMap and
 * emits that map; an absent key reaches the parser as null.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class SleepRestoreValuesFlowCollector(
    private val downstream: FlowCollector<Map<Int, Int>>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(ProfileStorageCodec.parseIntMap(value[storage.sleepRestoreValuesKey]))
    }
}
