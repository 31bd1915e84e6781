/*
 * One graph sample: its index and its percent value.
 */
package com.torvovik.clustertune.ui

data class PerformanceHudGraphPoint(
    val sampleIndex: Int,
    val percent: Float,
)
