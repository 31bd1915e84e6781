/*
 * Display strings for the auto tune runtime; some may be absent.
 */
package com.torvovik.clustertune.ui

data class AutoTuneRuntimePresentation(
    val appAndTarget: String,
    val status: String,
    val frameMetrics: String?,
    val utilization: String?,
    val message: String?,
    val frameBackend: String?,
    val active: Boolean,
)
