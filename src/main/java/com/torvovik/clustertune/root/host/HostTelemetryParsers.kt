package com.torvovik.clustertune.root.host

import kotlin.math.ceil

/** Parsers for what the host reads from the device; bad input gives null, never an exception. */
object HostTelemetryParsers {
    private val packagePattern = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*")
    private val spaces = Regex("\\s+")

    fun isValidPackageName(value: String): Boolean = value.length <= 255 && packagePattern.matches(value)

    /** The "cpu" line of /proc/stat; idle counts iowait as well. */
    internal fun parseCpuTicks(stat: String?): HostCpuTicks? {
        val fields = stat?.lineSequence()?.firstOrNull { it.startsWith("cpu ") }
            ?.trim()?.split(spaces)?.drop(1)
            ?.map { it.toLongOrNull() ?: return null }
            ?.takeIf { it.size >= 4 }
            ?: return null
        // Guest time is already part of user time, so only the first eight fields add up.
        return HostCpuTicks(total = fields.take(8).sum(), idle = fields[3] + (fields.getOrNull(4) ?: 0L))
    }

    /** KGSL's gpu_busy_percentage ("37 %") and gpubusy ("busy total" of the last window). */
    internal fun parseGpuBusy(percentage: String?, busy: String?): HostGpuBusyValue? {
        val permille = percentage?.substringBefore('%')?.trim()?.toIntOrNull()?.takeIf { it in 0..100 }?.times(10)
        val ticks = busy?.trim()?.split(spaces)?.mapNotNull(String::toLongOrNull)?.takeIf { it.size == 2 }
        if (permille == null && ticks == null) return null
        return HostGpuBusyValue(permille, ticks?.get(0), ticks?.get(1))
    }

    internal fun gpuBusyPercent(value: HostGpuBusyValue?): Int? = value?.instantaneousPermille?.div(10)
        ?: value?.let { busy ->
            val total = busy.totalTicks?.takeIf { it > 0L } ?: return null
            ((busy.busyTicks ?: return null) * 100 / total).toInt().coerceIn(0, 100)
        }

    /** The layer of `dumpsys SurfaceFlinger --list` that shows the app: a SurfaceView, else its window. */
    internal fun selectLayer(list: String, packageName: String): String? {
        val layers = list.lineSequence().map(String::trim).filter { packageName in it }.toList()
        return layers.firstOrNull { it.startsWith("SurfaceView") && "Background" !in it }
            ?: layers.firstOrNull { "$packageName/" in it }
            ?: layers.firstOrNull()
    }

    /**
     * `dumpsys SurfaceFlinger --latency`: the refresh period, then "desired actual ready" per frame.
     * Frames still pending show 0 or Long.MAX_VALUE and are left out.
     */
    internal fun parseLatency(output: String): HostFrameWindow? {
        val lines = output.lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
        val period = lines.firstOrNull()?.toLongOrNull() ?: return null
        val presented = lines.drop(1).mapNotNull { line ->
            line.split(spaces).getOrNull(1)?.toLongOrNull()?.takeIf { it > 0L && it != Long.MAX_VALUE }
        }
        return HostFrameWindow(period.takeIf { it > 0L }, presented.sorted())
    }

    /** Frame rate, 95th percentile frame time in ms and share of slow frames, from present times. */
    internal fun frameMetrics(presented: List<Long>, slowThresholdNanos: Long?): Triple<Double, Double, Double?>? {
        val intervals = presented.zipWithNext { earlier, later -> later - earlier }.filter { it > 0L }
        if (intervals.isEmpty()) return null
        val sorted = intervals.sorted()
        val p95 = sorted[ceil(sorted.size * 0.95).toInt() - 1] / 1_000_000.0
        val slow = slowThresholdNanos?.let { threshold -> intervals.count { it > threshold }.toDouble() / intervals.size }
        return Triple(1_000_000_000.0 * intervals.size / intervals.sum(), p95, slow)
    }
}
