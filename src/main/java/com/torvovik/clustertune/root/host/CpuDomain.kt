package com.torvovik.clustertune.root.host

/** One cpufreq policy; frequencies in kHz. A null path is a node the device does not have. */
data class CpuDomain(
    val id: String,
    val cpus: List<Int>,
    val maxPath: String,
    val minPath: String,
    val curPath: String?,
    val governorPath: String?,
    val availableGovernors: List<String>,
    val supportedFrequencies: List<Long>,
    val minimumCandidates: List<Long>,
    val selectableMax: Long,
    val stockMax: Long,
)
