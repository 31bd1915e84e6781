/*
 * Turns a preferences flow into a flow of Int-to-Int maps. Each collect starts a fresh upstream
 * collection, and each snapshot goes through ProfileStorageLastValuesCollector.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileStorageLastValuesFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<Map<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<Int, Int>>) {
        upstream.collect(ProfileStorageLastValuesCollector(collector, storage))
    }
}
