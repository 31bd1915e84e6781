/*
 * Describes one actuator's ceiling move, with from and to values and a step delta.
 */
package com.torvovik.clustertune.autotune

data class AdaptiveCeilingChange(
    val actuator: AdaptiveActuator,
    val fromCeiling: Long,
    val toCeiling: Long,
    val stepDelta: Int
)
