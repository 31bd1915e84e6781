/*
 * Decodes the profiles entry of each snapshot through ProfileStorageCodec and emits the resulting
 * list; an absent key reaches the parser as null.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences

import com.torvovik.clustertune.model.PerformanceProfile

import kotlinx.coroutines.flow.FlowCollector

class ProfilesFlowCollector(
    private val downstream: FlowCollector<List<PerformanceProfile>>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(ProfileStorageCodec.parseProfiles(value[storage.profilesKey]))
    }
}
