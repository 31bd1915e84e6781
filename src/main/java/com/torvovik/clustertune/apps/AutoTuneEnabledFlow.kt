/*
 * Maps a settings flow to its Auto Tune flag, emitting one value per settings value, repeats
 * included.
 */
package com.torvovik.clustertune.apps

import com.torvovik.clustertune.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AutoTuneEnabledFlow(
    private val settings: Flow<AppSettings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        settings.collect { current ->
            collector.emit(current.autoTuneEnabled)
        }
    }
}
