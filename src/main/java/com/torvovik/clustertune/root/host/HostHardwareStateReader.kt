/*
 * Builds a HostState snapshot by reading, through HostFilesystem, the CPU and GPU limit,
 * current-frequency and governor paths listed in HostCapabilities. CPU lists follow the order of
 * capabilities.cpus. A missing or non-numeric CPU value becomes -1, and every GPU field is null
 * when there is no GPU domain.
 */
package com.torvovik.clustertune.root.host

internal object HostHardwareStateReader {
    fun read(fs: HostFilesystem, capabilities: HostCapabilities): HostState {
        val cpuMax = capabilities.cpus.map { domain -> readLong(fs, domain.maxPath) }
        val cpuMin = capabilities.cpus.map { domain -> readLong(fs, domain.minPath) }
        // A domain with no current-frequency path reports -1, the same value as a failed read.
        val cpuFrequency = capabilities.cpus.map { domain ->
            domain.curPath?.let { path -> readLong(fs, path) } ?: -1L
        }
        val gpu = capabilities.gpu
        val gpuMax = gpu?.let { domain -> readLong(fs, domain.maxPath) }
        // A negative min reading falls through to the KGSL fallback, but that fallback returns
        // null whenever minPath is set. Only domains without a min path can get a derived value.
        val gpuMin = gpu?.let { domain ->
            domain.minPath?.let { path -> readLong(fs, path).takeIf { value -> value >= 0L } }
                ?: readPathlessKgslMinimum(fs, domain)
        }
        // readLong uses -1 to mean unreadable, so that value is turned into null here.
        val gpuFrequency = gpu?.curPath?.let { path -> readLong(fs, path) }?.takeIf { value -> value != -1L }
        val cpuGovernors = capabilities.cpus.map { domain ->
            domain.governorPath?.let(fs::read)?.trim()?.takeIf(governorNamePattern::matches)
        }
        val gpuGovernor = gpu?.governorPath?.let(fs::read)?.trim()?.takeIf(governorNamePattern::matches)
        return HostState(
            cpuMax = cpuMax,
            cpuMin = cpuMin,
            cpuCur = cpuFrequency,
            gpuMax = gpuMax,
            gpuMin = gpuMin,
            gpuCur = gpuFrequency,
            cpuGovernors = cpuGovernors,
            gpuGovernor = gpuGovernor,
        )
    }

    /**
     * A missing file and non-numeric content both map to -1.
     */
    private fun readLong(fs: HostFilesystem, path: String): Long =
        fs.read(path)?.toLongOrNull() ?: -1L

    // Without a min path, a KGSL GPU's minimum is the frequency at index min_pwrlevel.
    private fun readPathlessKgslMinimum(fs: HostFilesystem, gpu: GpuDomain): Long? {
        if (gpu.minPath != null || gpu.maxPath.substringAfterLast('/') != "max_gpuclk") return null
        // For example, /sys/class/kgsl/kgsl-3d0/max_gpuclk gives the device directory
        // /sys/class/kgsl/kgsl-3d0, and a path without '/' gives an empty string.
        val device = gpu.maxPath.substringBeforeLast('/', "")
        if (!device.substringAfterLast('/').startsWith("kgsl-")) return null
        val powerLevel = fs.read("$device/min_pwrlevel")
            ?.trim()
            ?.toLongOrNull()
            ?.takeIf { it in 0..Int.MAX_VALUE.toLong() }
            ?: return null
        val frequencies = fs.read("$device/gpu_available_frequencies")
            ?.trim()
            ?.split(Regex("\\s+"))
            ?.map { it.toLongOrNull()?.takeIf { value -> value > 0L } ?: return null }
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        // With frequencies "585000000 427000000 257000000" and min_pwrlevel 2, the result is
        // 257000000; an out-of-range level yields null.
        return frequencies.getOrNull(powerLevel.toInt())
    }
}
