/*
 * Describes a CPU policy's selectable ceilings and base ceiling in kHz; construction throws unless
 * the base is positive.
 */
package com.torvovik.clustertune.autotune

data class AdaptiveCpuPolicy(
    val policyId: Int,
    val availableCeilingsKHz: List<Long>,
    val baseCeilingKHz: Long,
    val allowsAdaptiveAdjustment: Boolean = true
) {
    init {
        require(baseCeilingKHz > 0) { "CPU base ceiling must be positive" }
    }
}
