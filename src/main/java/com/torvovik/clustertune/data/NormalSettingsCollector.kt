/*
 * Converts each Preferences snapshot into a StoredNormalSettings. It decodes the stored values
 * map, the GPU value, the controls and the last applied display profile.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class NormalSettingsCollector(
    private val collector: FlowCollector<StoredNormalSettings>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            StoredNormalSettings(ProfileStorageCodec.parseIntMap(value[storage.lastValuesKey]),
                value[storage.lastGpuValueKey]?.toIntOrNull()?.takeIf { gpuValue ->
                    gpuValue > 0
                },
                ProfileStorageCodec.parseControls(value[storage.lastControlsKey]),
                value[storage.lastAppliedDisplayProfileKey]),
        )
    }
}
