/*
 * Exposes the sleep-restore controls as a nullable Flow: each collect call collects upstream
 * again, parsing every snapshot for the caller's collector.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import com.torvovik.clustertune.model.ProfileControls
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SleepRestoreControlsFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<ProfileControls?> {
    override suspend fun collect(collector: FlowCollector<ProfileControls?>) {
        upstream.collect(SleepRestoreControlsCollector(collector, storage))
    }
}
