package com.torvovik.clustertune.root.host

/**
 * Remembers the minimums a profile raised. A later profile that leaves a minimum alone puts it back
 * to its value before the first raise, so no minimum stays raised for a profile that no longer asks
 * for it.
 */
class HostMinimumProtection internal constructor(private val fs: HostFilesystem) {
    private val originals = mutableMapOf<String, Long>()

    @Synchronized
    fun applyOrThrow(engine: HostApplyEngine, capabilities: HostCapabilities, request: ApplyRequest) {
        val before = capabilities.cpus.map { fs.read(it.minPath)?.toLongOrNull() }
        val ceilings = resolveHostMaximumTargets(capabilities, request).cpuTargets
        val minimums = capabilities.cpus.mapIndexed { index, domain ->
            request.cpuMin.getOrNull(index) ?: originals[domain.id]?.takeIf { original ->
                // An original the new ceiling or the tables no longer allow stays where it is.
                original <= ceilings[index] && original in domain.minimumCandidates + domain.supportedFrequencies
            }
        }
        HostProfileApplyDispatcher.applyOrThrow(
            engine,
            capabilities,
            if (minimums.all { it == null }) request else request.copy(cpuMin = minimums),
        )
        capabilities.cpus.forEachIndexed { index, domain ->
            if (request.cpuMin.getOrNull(index) == null) originals.remove(domain.id)
            else before[index]?.let { originals.putIfAbsent(domain.id, it) }
        }
    }
}
