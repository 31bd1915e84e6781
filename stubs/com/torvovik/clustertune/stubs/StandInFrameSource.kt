// Stands in for SurfaceFlinger's frame timing (SurfaceFlingerTelemetrySource): tests and runs
// present frames for a package, and the host reads the recent ones of the app it watches.
package com.torvovik.clustertune.stubs

import com.torvovik.clustertune.root.host.HostAutoCapabilities
import com.torvovik.clustertune.root.host.HostFrameWindow
import com.torvovik.clustertune.root.host.HostRawTelemetry
import com.torvovik.clustertune.root.host.HostTelemetrySource

internal class StandInFrameSource : HostTelemetrySource {
    private val presented = mutableMapOf<String, MutableList<Long>>()
    private var packageName: String? = null

    override fun capabilities() = HostAutoCapabilities(frameMetrics = true)

    @Synchronized
    override fun begin(packageName: String, targetFps: Int): Result<Unit> {
        this.packageName = packageName
        return Result.success(Unit)
    }

    @Synchronized
    override fun sample(): HostRawTelemetry {
        val frames = presented[packageName ?: return HostRawTelemetry(null, "no app")].orEmpty()
        return HostRawTelemetry(HostFrameWindow(REFRESH_PERIOD_NANOS, frames.takeLast(256)))
    }

    @Synchronized
    override fun end() {
        packageName = null
    }

    /** Presents [count] frames of [packageName] at [fps], after its last frame or from now. */
    @Synchronized
    fun render(packageName: String, fps: Double, count: Int) {
        val frames = presented.getOrPut(packageName) { mutableListOf() }
        val start = frames.lastOrNull() ?: System.nanoTime()
        repeat(count) { frames += start + ((it + 1) * 1_000_000_000.0 / fps).toLong() }
    }

    private companion object {
        const val REFRESH_PERIOD_NANOS = 16_666_667L
    }
}
