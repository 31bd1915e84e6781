/*
 * Parses each upstream Preferences snapshot into the controls stored under the sleep-restore key
 * and emits them downstream, where the type allows null.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import com.torvovik.clustertune.model.ProfileControls
import kotlinx.coroutines.flow.FlowCollector

internal class SleepRestoreControlsCollector(
    private val collector: FlowCollector<ProfileControls?>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    /**
     * Shares its parser with the last-controls collector; only the key differs.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            ProfileStorageCodec.parseControls(value[storage.sleepRestoreControlsKey]),
        )
    }
}
