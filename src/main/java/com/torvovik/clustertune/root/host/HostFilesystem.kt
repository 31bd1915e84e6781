package com.torvovik.clustertune.root.host

/**
 * The device files the host reads and writes, by absolute path. Reads give trimmed text or null.
 */
interface HostFilesystem {
    fun read(path: String): String?

    /** Permission bits (0..511) of [path], or null when it cannot be read. */
    fun mode(path: String): Int?

    /** Names of the entries in the directory [path]; empty when it cannot be listed. */
    fun list(path: String): List<String>

    /** Runs [mutations] in order and stops at the first one that fails. */
    fun mutate(mutations: List<HostMutation>): Boolean

    /** Why the last failed [mutate] failed. */
    fun lastMutationError(): String?
}

fun resolveHostMaximumTargets(
    capabilities: HostCapabilities,
    request: ApplyRequest,
): HostResolvedMaximumTargets {
    // cpuMax is read by index, so it needs exactly one entry per CPU domain.
    require(request.cpuMax.size == capabilities.cpus.size)
    require(request.gpuMax == null || capabilities.gpu != null) { "GPU target requested but no GPU domain is available" }
    // The stabilized ceiling only applies to a GPU that reports an empty frequency table.
    val stabilizedStockCeiling = request.stabilizedStockCeiling
        ?.takeIf { capabilities.gpu?.supportedFrequencies?.isEmpty() == true }
    if (stabilizedStockCeiling != null) {
        require(stabilizedStockCeiling in 1..4_000_000_000L) { "invalid stabilized GPU stock ceiling" }
        require(request.gpuId != null && request.gpuMaxPath != null) {
            "stabilized GPU stock ceiling requires domain identity"
        }
    }
    val cpuResets = capabilities.cpus.mapIndexed { index, domain ->
        request.resetToStock || request.cpuMax[index] >= domain.selectableMax
    }
    // A non-positive stockMax falls back to selectableMax. Stock 2400000 and selectable 3000000
    // give [2400000, 3000000]; equal values collapse to one.
    val cpuStockTargets = capabilities.cpus.map { domain ->
        listOf(domain.stockMax.takeUnless { it <= 0L } ?: domain.selectableMax, domain.selectableMax).distinct()
    }
    val cpuTargets = capabilities.cpus.mapIndexed { index, domain ->
        if (cpuResets[index]) domain.stockMax.takeUnless { it <= 0L } ?: domain.selectableMax else request.cpuMax[index]
    }
    // On reset, the immediate ceiling is the lowest stock target, which is 2400000 in the example
    // above.
    val cpuImmediateMax = capabilities.cpus.mapIndexed { index, domain ->
        if (cpuResets[index]) cpuStockTargets[index].minOrNull() ?: domain.selectableMax else cpuTargets[index]
    }
    // When a stabilized ceiling above selectableMax applies, a reset requires the target to reach
    // that ceiling instead of selectableMax.
    val gpuResetToStock = request.gpuMax?.let { target ->
        request.resetToStock ||
            capabilities.gpu?.let { target >= (stabilizedStockCeiling?.coerceAtLeast(it.selectableMax) ?: it.selectableMax) } == true
    } == true
    val gpuTarget = request.gpuMax?.let { target ->
        val gpu = capabilities.gpu ?: return@let target
        if ((request.resetToStock || target >= gpu.selectableMax) &&
            (gpuResetToStock || stabilizedStockCeiling == null)
        ) {
            // A stabilized ceiling below selectableMax is ignored. A non-positive selectableMax
            // gives null and fails the check below.
            stabilizedStockCeiling?.takeIf { it >= gpu.selectableMax }
                ?: gpu.selectableMax.takeUnless { it <= 0L }
        } else {
            target
        }
    }
    require(gpuTarget != null || request.gpuMax == null) { "GPU target cannot be resolved to a selectable ceiling" }
    val gpuStockTargets = when {
        gpuTarget == null -> emptyList()
        gpuResetToStock -> {
            val gpu = requireNotNull(capabilities.gpu)
            // Ordered as stabilized ceiling, stock, then selectable, with non-positive values and
            // duplicates dropped.
            listOfNotNull(
                stabilizedStockCeiling?.takeIf { it > 0L },
                gpu.stockMax.takeIf { it > 0L },
                gpu.selectableMax,
            ).distinct()
        }

        else -> listOf(gpuTarget)
    }
    return HostResolvedMaximumTargets(
        stabilizedStockCeiling = stabilizedStockCeiling,
        cpuResets = cpuResets,
        cpuStockTargets = cpuStockTargets,
        cpuTargets = cpuTargets,
        cpuImmediateMax = cpuImmediateMax,
        gpuResetToStock = gpuResetToStock,
        gpuTarget = gpuTarget,
        gpuStockTargets = gpuStockTargets,
    )
}
