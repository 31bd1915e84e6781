package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import com.torvovik.clustertune.model.EffectiveProfileState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each Preferences emission maps to exactly one EffectiveProfileState (null when none is stored),
 * parsed afresh every time.
 */
class SleepRestoreEffectiveProfileFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<EffectiveProfileState?> {
    override suspend fun collect(collector: FlowCollector<EffectiveProfileState?>) {
        upstream.collect(SleepRestoreEffectiveProfileCollector(collector, storage))
    }
}
