package com.torvovik.clustertune.root.host

/**
 * Frame timing from SurfaceFlinger: the present times of the app's layer, through dumpsys.
 */
internal class SurfaceFlingerTelemetrySource(private val runner: HostCommandRunner) : HostTelemetrySource {
    private var packageName: String? = null

    override fun capabilities() = HostAutoCapabilities(frameMetrics = true)

    override fun begin(packageName: String, targetFps: Int): Result<Unit> = runCatching {
        require(HostTelemetryParsers.isValidPackageName(packageName)) { "invalid package name" }
        this.packageName = packageName
    }

    override fun sample(): HostRawTelemetry {
        val packageName = packageName ?: return HostRawTelemetry(null, "no app")
        val list = runner.run(listOf("dumpsys", "SurfaceFlinger", "--list"))
        if (list.exitCode != 0) return HostRawTelemetry(null, "SurfaceFlinger layers unavailable")
        // Layers come and go with the app's surfaces, so the layer is looked up on every sample.
        val layer = HostTelemetryParsers.selectLayer(list.stdout, packageName)
            ?: return HostRawTelemetry(null, "no layer for $packageName")
        val latency = runner.run(listOf("dumpsys", "SurfaceFlinger", "--latency", layer))
        val frames = HostTelemetryParsers.parseLatency(latency.stdout).takeIf { latency.exitCode == 0 }
        return HostRawTelemetry(frames, if (frames == null) "SurfaceFlinger latency unavailable" else null)
    }

    override fun end() {
        packageName = null
    }
}
