package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class NormalSettingsCollector(
    private val collector: FlowCollector<StoredNormalSettings>,
    private val storage: ProfileStorage,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        return collector.emit(
            StoredNormalSettings(prefs.let { current -> ProfileStorageCodec.parseIntMap(current[storage.lastValuesKey]) },
                prefs.let { current -> current[storage.lastGpuValueKey]?.toIntOrNull()?.takeIf { gpuValue ->
                    gpuValue > 0
                } },
                prefs.let { current -> ProfileStorageCodec.parseControls(current[storage.lastControlsKey]) },
                prefs[storage.lastAppliedDisplayProfileKey]),
        )
    }
}
