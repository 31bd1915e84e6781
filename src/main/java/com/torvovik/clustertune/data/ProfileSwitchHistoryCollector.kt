/*
 * Parses each upstream Preferences snapshot into the list of profile switch history entries stored
 * under the storage's history key and emits it downstream.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import com.torvovik.clustertune.model.ProfileSwitchHistoryEntry
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileSwitchHistoryCollector(
    private val collector: FlowCollector<List<ProfileSwitchHistoryEntry>>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    /**
     * Emits the list for every snapshot, even when the history key is unchanged.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            ProfileStorageCodec.parseProfileSwitchHistory(
                value[storage.profileSwitchHistoryKey],
            ),
        )
    }
}
