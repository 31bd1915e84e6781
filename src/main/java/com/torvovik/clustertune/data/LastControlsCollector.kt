/*
 * Parses each upstream Preferences snapshot into the last saved profile controls, read from the
 * storage's last-controls key, and emits a non-null value downstream.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import com.torvovik.clustertune.model.ProfileControls
import kotlinx.coroutines.flow.FlowCollector

internal class LastControlsCollector(
    private val collector: FlowCollector<ProfileControls>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    /**
     * Emits once for every incoming snapshot.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            ProfileStorageCodec.parseControls(value[storage.lastControlsKey]),
        )
    }
}
