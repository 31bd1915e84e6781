package com.torvovik.clustertune.root.host

/** The GPU's devfreq node; frequencies in Hz. */
data class GpuDomain(
    val id: String,
    val maxPath: String,
    val minPath: String?,
    val curPath: String?,
    val governorPath: String?,
    val availableGovernors: List<String>,
    val supportedFrequencies: List<Long>,
    val selectableMax: Long,
    val stockMax: Long,
)
