package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.autotune.AdaptiveTuneRuntimeState
import com.torvovik.clustertune.root.host.HostAutoTelemetry
import com.torvovik.clustertune.root.host.HostThermalReading
import com.torvovik.clustertune.ui.PerformanceHudGraphPoint
import com.torvovik.clustertune.ui.PerformanceHudRow
import com.torvovik.clustertune.ui.PerformanceHudTestTags
import com.torvovik.clustertune.ui.PerformanceHudTuneMode
import java.io.File
import java.util.Locale

/** What the HUD window shows; [waiting] until a frame rate, CPU load or GPU busy value came. */
data class PerformanceHudUiModel(
    val waiting: Boolean,
    val rows: List<PerformanceHudRow>,
    val tuneMode: PerformanceHudTuneMode?,
    val frameGraph: List<PerformanceHudGraphPoint>,
    val cpuGraph: List<PerformanceHudGraphPoint>,
    val gpuGraph: List<PerformanceHudGraphPoint>,
)

/** Readings the device gives apps beside the host's telemetry: its hottest thermal zone. */
data class PerformanceHudVendorState(
    val thermal: HostThermalReading? = null,
)

/** Reads the thermal zones under [thermalRoot]; a zone the app may not read is left out. */
class PerformanceHudVendorReader(private val thermalRoot: File = File("/sys/class/thermal")) {
    fun read(): PerformanceHudVendorState = PerformanceHudVendorState(
        thermalRoot.listFiles { file -> file.name.startsWith("thermal_zone") }.orEmpty()
            .mapNotNull { zone ->
                runCatching {
                    HostThermalReading(File(zone, "type").readText().trim(), File(zone, "temp").readText().trim().toLong())
                }.getOrNull()
            }
            .maxByOrNull { it.temperatureMilliCelsius },
    )
}

/**
 * Auto Tune's values while it runs, the telemetry sample otherwise. The frame graph is in percent
 * of the refresh rate (60 when unknown); an app with an Auto Tune target ([targetFps]) shows its
 * target with a slider up to the refresh rate, any other the profile in effect.
 */
internal fun buildPerformanceHudUiModel(
    telemetry: HostAutoTelemetry?,
    runtimeState: AdaptiveTuneRuntimeState,
    hudPackage: String?,
    targetFps: Int?,
    refreshRateFps: Int?,
    activeProfileName: String?,
    vendorState: PerformanceHudVendorState?,
    graphHistory: PerformanceHudGraphHistory,
): PerformanceHudUiModel {
    val autoTune = runtimeState.active
    val fps = if (autoTune) performanceHudFramesPerSecond(runtimeState) else telemetry?.let(::performanceHudFramesPerSecond)
    val cpu = if (autoTune) performanceHudCpuLoadPercent(runtimeState) else telemetry?.let(::performanceHudCpuLoadPercent)
    val gpu = if (autoTune) performanceHudGpuBusyPercent(runtimeState) else telemetry?.let(::performanceHudGpuBusyPercent)
    val frameScale = (refreshRateFps?.takeIf { it > 0 } ?: 60).toFloat()
    val tuneMode = if (hudPackage != null && targetFps != null) {
        val top = maxOf(refreshRateFps ?: 60, targetFps)
        PerformanceHudTuneMode.AutoTune(
            packageName = hudPackage,
            targetFps = runtimeState.targetFps?.takeIf { autoTune && runtimeState.packageName == hudPackage } ?: targetFps,
            targetRange = minOf(30, top)..top,
            configuredTargetFps = targetFps,
        )
    } else {
        activeProfileName?.let { PerformanceHudTuneMode.FixedProfile(it) }
    }
    val rows = listOfNotNull(
        PerformanceHudRow(
            label = "FPS",
            value = fps?.let { String.format(Locale.US, "%.0f", it) + ((tuneMode as? PerformanceHudTuneMode.AutoTune)?.let { mode -> " / ${mode.targetFps}" } ?: "") } ?: "–",
            testTag = PerformanceHudTestTags.FRAME_ROW,
            accent = true,
        ),
        PerformanceHudRow("CPU", cpu?.let { "$it%" } ?: "–", PerformanceHudTestTags.CPU_ROW),
        PerformanceHudRow("GPU", gpu?.let { "$it%" } ?: "–", PerformanceHudTestTags.GPU_ROW),
        vendorState?.thermal?.let {
            PerformanceHudRow("Temp", String.format(Locale.US, "%.1f °C", it.temperatureMilliCelsius / 1000.0), PerformanceHudTestTags.TEMPERATURE_ROW)
        },
        tuneMode?.let {
            val value = when (it) {
                is PerformanceHudTuneMode.FixedProfile -> it.profileName
                is PerformanceHudTuneMode.AutoTune -> "Auto Tune · ${it.targetFps} FPS"
            }
            PerformanceHudRow("Mode", value, PerformanceHudTestTags.TUNE_MODE_ROW)
        },
    )
    fun graph(value: (PerformanceHudGraphSample) -> Float?) =
        graphHistory.samples.mapNotNull { sample -> value(sample)?.let { PerformanceHudGraphPoint(sample.index, it) } }
    return PerformanceHudUiModel(
        waiting = fps == null && cpu == null && gpu == null,
        rows = rows,
        tuneMode = tuneMode,
        frameGraph = graph { it.framesPerSecond?.toFloat()?.times(100f / frameScale) },
        cpuGraph = graph { it.cpuLoadPercent?.toFloat() },
        gpuGraph = graph { it.gpuBusyPercent?.toFloat() },
    )
}
