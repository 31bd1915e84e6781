package com.torvovik.clustertune.root.host

/**
 * The ceilings an apply writes and the values that count as reached, per CPU domain in capability
 * order. A reset accepts any of its stock targets, since the kernel may settle on either.
 */
data class HostResolvedMaximumTargets(
    val stabilizedStockCeiling: Long?,
    val cpuResets: List<Boolean>,
    val cpuStockTargets: List<List<Long>>,
    val cpuTargets: List<Long>,
    val cpuImmediateMax: List<Long>,
    val gpuResetToStock: Boolean,
    val gpuTarget: Long?,
    val gpuStockTargets: List<Long>,
)
