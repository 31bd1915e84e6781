package com.torvovik.clustertune.model

/**
 * The GPU frequency domain. Frequencies are in Hz.
 */
data class GpuPolicyInfo(
    /** The GPU's frequency table, ascending. */
    val supportedFrequenciesHz: List<Int>,
    /** Highest maximum the tuner offers; reaching it reads as Stock. */
    val selectableMaxFrequencyHz: Int,
    /** The stock maximum the device reported, offered even when it is not in the table. */
    val observedMaxFrequencyHz: Int,
    /** Null when the governor cannot be written, which disables governor control. */
    val governorPath: String? = null,
    val availableGovernors: List<String> = emptyList(),
)
