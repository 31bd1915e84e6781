/*
 * Exposes the switch history as a Flow: each collect call starts its own collection of upstream
 * through a collector that parses every snapshot into entries.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import com.torvovik.clustertune.model.ProfileSwitchHistoryEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileSwitchHistoryFlow(
    private val upstream: Flow<Preferences>,
    private val storage: ProfileStorage,
) : Flow<List<ProfileSwitchHistoryEntry>> {
    override suspend fun collect(collector: FlowCollector<List<ProfileSwitchHistoryEntry>>) {
        upstream.collect(ProfileSwitchHistoryCollector(collector, storage))
    }
}
