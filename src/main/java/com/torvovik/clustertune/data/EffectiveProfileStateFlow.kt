/*
 * Exposes the effective profile state as a nullable Flow: each collect call collects upstream
 * again through a fresh parsing collector around the caller's collector.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import com.torvovik.clustertune.model.EffectiveProfileState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EffectiveProfileStateFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<EffectiveProfileState?> {
    override suspend fun collect(collector: FlowCollector<EffectiveProfileState?>) {
        upstream.collect(EffectiveProfileStateCollector(collector, storage))
    }
}
