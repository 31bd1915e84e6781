/*
 * Exposes the last controls as a Flow: each collect call collects upstream again, wrapping the
 * caller's collector so each snapshot becomes parsed controls.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import com.torvovik.clustertune.model.ProfileControls
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastControlsFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<ProfileControls> {
    override suspend fun collect(collector: FlowCollector<ProfileControls>) {
        upstream.collect(LastControlsCollector(collector, storage))
    }
}
