package com.torvovik.clustertune.model

/**
 * One CPU frequency policy as the tuner sees it. Frequencies are in kHz.
 */
data class CpuPolicyInfo(
    val id: Int,
    val cpuIds: List<Int>,
    /** The policy's frequency table, ascending. */
    val supportedFrequencies: List<Int>,
    /** Highest maximum the tuner offers; listed frequencies above it are not selectable. */
    val selectableMaxFreq: Int,
    /** The stock maximum the device reported, offered even when it is not in the table. */
    val observedMaxFreq: Int,
    /** The maximum the policy holds now. */
    val currentMaxFreq: Int,
    /** Minimums that may be set besides the table, such as the hardware floor. */
    val minimumCandidates: List<Int> = emptyList(),
    /** Null when the governor cannot be written, which disables governor control. */
    val governorPath: String? = null,
    val availableGovernors: List<String> = emptyList(),
)
