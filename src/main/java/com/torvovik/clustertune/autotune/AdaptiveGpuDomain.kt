/*
 * Describes a GPU's selectable ceilings and base ceiling in Hz; construction throws on a blank id
 * or a non-positive base.
 */
package com.torvovik.clustertune.autotune

data class AdaptiveGpuDomain(
    val id: String = "gpu",
    val availableCeilingsHz: List<Long>,
    val baseCeilingHz: Long
) {
    init {
        require(id.isNotBlank()) { "GPU domain id must not be blank" }
        require(baseCeilingHz > 0) { "GPU base ceiling must be positive" }
    }
}
