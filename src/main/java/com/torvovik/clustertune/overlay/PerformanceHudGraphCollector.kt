/*
 * Turns each adaptive-tune runtime state into a performance HUD graph point. States without a
 * graph source or a sample timestamp are skipped. Other states are recorded with their frame rate,
 * CPU load and GPU busy values, and the accumulator's returned history replaces the service's.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.autotune.AdaptiveTuneRuntimeState
import kotlinx.coroutines.flow.FlowCollector

internal class PerformanceHudGraphCollector(
    private val service: OverlayHostService,
    private val graphAccumulator: PerformanceHudGraphAccumulator,
) : FlowCollector<AdaptiveTuneRuntimeState> {
    override suspend fun emit(value: AdaptiveTuneRuntimeState) {
        val source = performanceHudGraphSource(value) ?: return
        val timestampNanos = value.sampleTimestampNanos ?: return
        service.performanceHudGraphHistory.value = graphAccumulator.record(
            source = source,
            timestampNanos = timestampNanos,
            framesPerSecond = performanceHudFramesPerSecond(value),
            cpuLoadPercent = performanceHudCpuLoadPercent(value),
            gpuBusyPercent = performanceHudGpuBusyPercent(value),
        )
    }
}
