/*
 * Restore outcome: a completion flag plus failure strings, empty by default.
 */
package com.torvovik.clustertune.root.host

internal data class HostCheckpointRestoreResult(
    val complete: Boolean,
    val failures: List<String> = emptyList(),
)
