// Stands in for the phone's sysfs and procfs: a folder with the CPU policy and GPU nodes, the boot
// id and /proc/stat, which the host's FileHostFilesystem reads and writes.
package com.torvovik.clustertune.stubs

import java.io.File
import java.util.UUID

/** Builds the stand-in device's files: three CPU policies, a KGSL-like GPU, a boot id. */
object StandInDeviceTree {
    const val SOC_NAME = "standin"
    const val GPU_DEVFREQ = "/sys/class/kgsl/kgsl-3d0/devfreq"
    const val GOVERNORS = "schedutil performance powersave"

    /** Frequencies in kHz, by policy directory, with the policy's CPUs. */
    val cpuPolicies = linkedMapOf(
        "policy0" to (0..3 to listOf(300000L, 576000, 768000, 1017600, 1248000, 1324800, 1516800, 1612800, 1708800, 1804800)),
        "policy4" to (4..6 to listOf(710400L, 1056000, 1401600, 1747200, 2073600, 2419200)),
        "policy7" to (7..7 to listOf(844800L, 1267200, 1689600, 2112000, 2534400, 2841600)),
    )

    /** GPU frequencies in Hz. */
    val gpuFrequencies = listOf(257000000L, 342000000, 414000000, 515000000, 596000000, 670000000, 734000000, 800000000, 900000000)

    fun policy(id: String) = "/sys/devices/system/cpu/cpufreq/$id"

    fun build(root: File) {
        fun write(path: String, value: String) = File(root, path.removePrefix("/")).apply { parentFile.mkdirs() }.writeText("$value\n")
        cpuPolicies.forEach { (id, policy) ->
            val (cpus, frequencies) = policy
            val dir = policy(id)
            write("$dir/related_cpus", cpus.joinToString(" "))
            write("$dir/scaling_available_frequencies", frequencies.joinToString(" "))
            write("$dir/scaling_available_governors", GOVERNORS)
            write("$dir/scaling_governor", "schedutil")
            write("$dir/cpuinfo_min_freq", frequencies.first().toString())
            write("$dir/cpuinfo_max_freq", frequencies.last().toString())
            write("$dir/scaling_min_freq", frequencies.first().toString())
            write("$dir/scaling_max_freq", frequencies.last().toString())
            write("$dir/scaling_cur_freq", frequencies.last().toString())
        }
        write("$GPU_DEVFREQ/available_frequencies", gpuFrequencies.joinToString(" "))
        write("$GPU_DEVFREQ/available_governors", "msm-adreno-tz performance powersave")
        write("$GPU_DEVFREQ/governor", "msm-adreno-tz")
        write("$GPU_DEVFREQ/min_freq", gpuFrequencies.first().toString())
        write("$GPU_DEVFREQ/max_freq", gpuFrequencies.last().toString())
        write("$GPU_DEVFREQ/cur_freq", gpuFrequencies.first().toString())
        write("/sys/class/kgsl/kgsl-3d0/gpubusy", "0 0")
        write("/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage", "0 %")
        write("/proc/sys/kernel/random/boot_id", UUID.randomUUID().toString())
        write("/proc/stat", "cpu  1000 0 1000 8000 0 0 0 0 0 0")
    }
}
