/*
 * Suspends while collecting the adaptive tune runtime state, handing each emission to a graph
 * collector bound to this service and accumulator.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime

internal suspend fun OverlayHostService.feedPerformanceHudGraph(
    graphAccumulator: PerformanceHudGraphAccumulator
) {
    AdaptiveTuneRuntime.state.collect(
        PerformanceHudGraphCollector(
            service = this,
            graphAccumulator = graphAccumulator
        )
    )
}
