/*
 * Forwards only the autoTuneEnabled flag of each received settings value to the wrapped Boolean
 * collector.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.model.AppSettings
import kotlinx.coroutines.flow.FlowCollector

internal class AutoTuneMapCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<AppSettings> {

    override suspend fun emit(value: AppSettings) {
        collector.emit(value.autoTuneEnabled)
    }
}
