package com.torvovik.clustertune.root.host

internal val governorNamePattern = Regex("[A-Za-z0-9_-]{1,64}")

/**
 * Null or blank input gives an empty list. Bad tokens are dropped and duplicates removed, keeping
 * the first 64, so "a b a" gives [a, b].
 */
internal fun parseHostGovernors(raw: String?): List<String> = raw.orEmpty()
    .split(Regex("\\s+"))
    .filter { it.matches(governorNamePattern) }
    .distinct()
    .take(64)

internal fun validateHostProfileControls(
    capabilities: HostCapabilities,
    request: ApplyRequest,
    ceilings: List<Long>,
) {
    // An empty list leaves every domain alone. Otherwise there must be one entry per domain, and a
    // null entry skips that domain.
    require(request.cpuMin.isEmpty() || request.cpuMin.size == capabilities.cpus.size) { "CPU minimum count mismatch" }
    require(request.cpuGovernors.isEmpty() || request.cpuGovernors.size == capabilities.cpus.size) { "CPU governor count mismatch" }
    // && binds tighter than ||, so a maximum-only request fails on any non-null minimum or
    // governor.
    require(!request.maximumsOnly || request.cpuMin.all { it == null } && request.cpuGovernors.all { it == null } && request.gpuGovernor == null) {
        "Auto Tune maximum-only requests cannot change minimums or governors"
    }
    capabilities.cpus.forEachIndexed { index, domain ->
        request.cpuMin.getOrNull(index)?.let { value ->
            require(value > 0L && value <= ceilings[index] && value in domain.minimumCandidates + domain.supportedFrequencies) {
                "unsupported minimum or minimum exceeds maximum for ${domain.id}"
            }
        }
        request.cpuGovernors.getOrNull(index)?.let { governor ->
            require(domain.governorPath != null && governor.matches(governorNamePattern) && governor in domain.availableGovernors) {
                "unsupported CPU governor for ${domain.id}: $governor"
            }
        }
    }
    request.gpuGovernor?.let { governor ->
        val gpu = capabilities.gpu
        require(
            gpu != null &&
                gpu.governorPath != null &&
                governor.matches(governorNamePattern) &&
                governor in gpu.availableGovernors,
        ) { "unsupported GPU governor: $governor" }
    }
}
