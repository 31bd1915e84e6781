/*
 * Exposes the stored profile list as a flow, where each upstream Preferences snapshot is decoded
 * by ProfilesFlowCollector into exactly one emitted list.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences

import com.torvovik.clustertune.model.PerformanceProfile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfilesFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<List<PerformanceProfile>> {
    override suspend fun collect(collector: FlowCollector<List<PerformanceProfile>>) {
        upstream.collect(ProfilesFlowCollector(collector, storage))
    }
}
