package com.torvovik.clustertune.root.host

/**
 * The CPU policies and the GPU the host can tune, as found on the device when it started.
 */
data class HostCapabilities(
    val cpus: List<CpuDomain>,
    val gpu: GpuDomain?,
) {
    companion object {
        private const val CPUFREQ = "/sys/devices/system/cpu/cpufreq"
        private const val KGSL_DEVFREQ = "/sys/class/kgsl/kgsl-3d0/devfreq"
        private const val DEVFREQ = "/sys/class/devfreq"

        /** Reads the cpufreq policies in number order and the first GPU devfreq node. */
        internal fun discover(fs: HostFilesystem): HostCapabilities {
            val cpus = fs.list(CPUFREQ)
                .filter { Regex("policy\\d+").matches(it) }
                .sortedBy { it.removePrefix("policy").toInt() }
                .mapNotNull { discoverCpu(fs, it, "$CPUFREQ/$it") }
            // KGSL keeps its devfreq node under the device; other GPUs list theirs in devfreq.
            val gpuDir = KGSL_DEVFREQ.takeIf { fs.read("$it/max_freq") != null }
                ?: fs.list(DEVFREQ)
                    .firstOrNull { name -> listOf("gpu", "kgsl", "mali").any { it in name.lowercase() } }
                    ?.let { "$DEVFREQ/$it" }
            return HostCapabilities(cpus, gpuDir?.let { discoverGpu(fs, it) })
        }

        private fun discoverCpu(fs: HostFilesystem, id: String, dir: String): CpuDomain? {
            fs.read("$dir/scaling_max_freq") ?: return null
            val supported = parseFrequencies(fs.read("$dir/scaling_available_frequencies"))
            val stock = fs.read("$dir/cpuinfo_max_freq")?.toLongOrNull() ?: -1L
            return CpuDomain(
                id = id,
                cpus = parseCpuList(fs.read("$dir/related_cpus")),
                maxPath = "$dir/scaling_max_freq",
                minPath = "$dir/scaling_min_freq",
                curPath = "$dir/scaling_cur_freq".takeIf { fs.read(it) != null },
                governorPath = "$dir/scaling_governor".takeIf { fs.read(it) != null },
                availableGovernors = parseHostGovernors(fs.read("$dir/scaling_available_governors")),
                supportedFrequencies = supported,
                // The hardware floor may be missing from the table, yet a minimum may go back to it.
                minimumCandidates = listOfNotNull(fs.read("$dir/cpuinfo_min_freq")?.toLongOrNull()?.takeIf { it > 0L }),
                selectableMax = supported.maxOrNull() ?: stock,
                stockMax = stock,
            )
        }

        private fun discoverGpu(fs: HostFilesystem, dir: String): GpuDomain {
            val supported = parseFrequencies(fs.read("$dir/available_frequencies"))
            // A devfreq node has no hardware maximum of its own: the table's top, else the present
            // maximum, stands for it.
            val max = supported.maxOrNull() ?: fs.read("$dir/max_freq")?.toLongOrNull() ?: -1L
            val name = dir.substringAfterLast('/')
            return GpuDomain(
                id = if (name == "devfreq") dir.substringBeforeLast('/').substringAfterLast('/') else name,
                maxPath = "$dir/max_freq",
                minPath = "$dir/min_freq".takeIf { fs.read(it) != null },
                curPath = "$dir/cur_freq".takeIf { fs.read(it) != null },
                governorPath = "$dir/governor".takeIf { fs.read(it) != null },
                availableGovernors = parseHostGovernors(fs.read("$dir/available_governors")),
                supportedFrequencies = supported,
                selectableMax = max,
                stockMax = max,
            )
        }

        private fun parseFrequencies(raw: String?): List<Long> =
            raw.orEmpty().split(Regex("\\s+")).mapNotNull { it.toLongOrNull()?.takeIf { value -> value > 0L } }
                .distinct().sorted()

        // "0-3" or "4 5 6" give the CPU numbers.
        private fun parseCpuList(raw: String?): List<Int> =
            raw.orEmpty().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }.flatMap { part ->
                val bounds = part.split('-').mapNotNull(String::toIntOrNull)
                if (bounds.size == 2) (bounds[0]..bounds[1]).toList() else bounds
            }
    }
}
