package com.torvovik.clustertune.root.host

/**
 * What the tuned nodes hold now, one entry per CPU domain in capability order. CPU values read as -1
 * when unreadable; GPU values are null then.
 */
data class HostState(
    val cpuMax: List<Long>,
    val cpuMin: List<Long>,
    val cpuCur: List<Long>,
    val gpuMax: Long?,
    val gpuMin: Long?,
    val gpuCur: Long?,
    val cpuGovernors: List<String?>,
    val gpuGovernor: String?,
)
