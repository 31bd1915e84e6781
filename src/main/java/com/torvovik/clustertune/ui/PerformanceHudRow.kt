/*
 * One labelled HUD line with a test tag and accent flag.
 */
package com.torvovik.clustertune.ui

data class PerformanceHudRow(
    val label: String,
    val value: String,
    val testTag: String,
    val accent: Boolean = false,
)
