package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.autotune.AdaptiveTuneRuntimeState
import com.torvovik.clustertune.root.host.HostAutoTelemetry

/** Whose samples a graph shows: Auto Tune's run or the HUD's telemetry, for one app (or none). */
data class PerformanceHudGraphSource(
    val autoTune: Boolean,
    val packageName: String?,
)

/** One recorded sample; [index] counts the samples of the source. */
data class PerformanceHudGraphSample(
    val index: Int,
    val framesPerSecond: Double?,
    val cpuLoadPercent: Int?,
    val gpuBusyPercent: Int?,
)

/** The last samples of one source, oldest first. */
data class PerformanceHudGraphHistory(
    val source: PerformanceHudGraphSource? = null,
    val samples: List<PerformanceHudGraphSample> = emptyList(),
    val lastTimestampNanos: Long? = null,
)

/** Keeps the last [capacity] samples; a sample of another source starts the history again. */
class PerformanceHudGraphAccumulator(private val capacity: Int = 60) {
    private var history = PerformanceHudGraphHistory()

    /** A sample not newer than the last one (the same state seen again) is not recorded twice. */
    @Synchronized
    fun record(
        source: PerformanceHudGraphSource,
        timestampNanos: Long,
        framesPerSecond: Double?,
        cpuLoadPercent: Int?,
        gpuBusyPercent: Int?,
    ): PerformanceHudGraphHistory {
        val current = history.takeIf { it.source == source } ?: PerformanceHudGraphHistory(source)
        val last = current.lastTimestampNanos
        history = if (last != null && timestampNanos <= last) {
            current
        } else {
            val sample = PerformanceHudGraphSample(
                index = (current.samples.lastOrNull()?.index ?: -1) + 1,
                framesPerSecond = framesPerSecond,
                cpuLoadPercent = cpuLoadPercent,
                gpuBusyPercent = gpuBusyPercent,
            )
            current.copy(samples = (current.samples + sample).takeLast(capacity), lastTimestampNanos = timestampNanos)
        }
        return history
    }
}

/** Auto Tune's run is a source while it runs for an app. */
internal fun performanceHudGraphSource(state: AdaptiveTuneRuntimeState): PerformanceHudGraphSource? =
    state.packageName?.takeIf { state.active }?.let { PerformanceHudGraphSource(autoTune = true, packageName = it) }

/** A telemetry session is a source while it samples the foreground app (or, with none, no app). */
internal fun performanceHudGraphSource(
    telemetry: PerformanceHudTelemetryState,
    foregroundPackageName: String?,
): PerformanceHudGraphSource? =
    telemetry.sessionId?.takeIf { telemetry.packageName == foregroundPackageName }
        ?.let { PerformanceHudGraphSource(autoTune = false, packageName = foregroundPackageName) }

internal fun performanceHudFramesPerSecond(state: AdaptiveTuneRuntimeState): Double? = state.measuredFps

internal fun performanceHudCpuLoadPercent(state: AdaptiveTuneRuntimeState): Int? = state.cpuLoadPercent

internal fun performanceHudGpuBusyPercent(state: AdaptiveTuneRuntimeState): Int? = state.gpuBusyPercent

internal fun performanceHudFramesPerSecond(sample: HostAutoTelemetry): Double? = sample.framesPerSecond

internal fun performanceHudCpuLoadPercent(sample: HostAutoTelemetry): Int? = sample.cpuLoadPercent

internal fun performanceHudGpuBusyPercent(sample: HostAutoTelemetry): Int? = sample.gpuBusyPercent
