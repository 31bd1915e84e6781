/*
 * Exposes only the Auto Tune flag of a settings flow, passing each settings value the source emits
 * through AutoTuneMapCollector.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AutoTuneFlow(
    private val source: Flow<AppSettings>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AutoTuneMapCollector(collector))
    }
}
