/*
 * Emits a single Unit into the collector as a start signal.
 */
package com.torvovik.clustertune.apps

import kotlinx.coroutines.flow.FlowCollector

internal class StartFlowCollectorBlock {
    suspend operator fun invoke(
        collector: FlowCollector<Unit>,
    ) {
        collector.emit(Unit)
    }
}
