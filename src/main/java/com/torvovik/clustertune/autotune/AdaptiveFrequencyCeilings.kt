/*
 * Ceilings to apply: CPU values in kHz per integer key, plus an optional GPU value in Hz.
 */
package com.torvovik.clustertune.autotune

data class AdaptiveFrequencyCeilings(
    val cpuKHz: Map<Int, Long>,
    val gpuHz: Long? = null
)
