/*
 * Records the mode and value paths touched by a maximum mutation, plus any verified values.
 */
package com.torvovik.clustertune.root.host

internal data class HostMaximumMutationReceipt(
    val modePaths: Set<String>,
    val valuePaths: Set<String>,
    val verifiedValues: Map<String, Long> = emptyMap(),
)
