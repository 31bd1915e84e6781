package com.torvovik.clustertune.root.host

/**
 * One profile for the host, with one entry per CPU domain in capability order. Empty minimum and
 * governor lists, and null entries, leave those controls alone.
 */
data class ApplyRequest(
    val cpuMax: List<Long>,
    val gpuMax: Long? = null,
    val cpuMin: List<Long?> = emptyList(),
    val cpuGovernors: List<String?> = emptyList(),
    val gpuGovernor: String? = null,
    /** Puts every ceiling back to its stock value, whatever the targets say. */
    val resetToStock: Boolean = false,
    /** Auto Tune steps: only ceilings change. */
    val maximumsOnly: Boolean = false,
    /** A GPU without a frequency table settles on this ceiling when reset. */
    val stabilizedStockCeiling: Long? = null,
    /** The GPU domain the app saw, so a ceiling never lands on another node. */
    val gpuId: String? = null,
    val gpuMaxPath: String? = null,
)
