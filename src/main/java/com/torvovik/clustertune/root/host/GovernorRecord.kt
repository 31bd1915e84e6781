/*
 * Pairs a boot identifier with the governor nodes recorded for it.
 */
package com.torvovik.clustertune.root.host

data class GovernorRecord(
    val bootId: String,
    val nodes: List<OwnedGovernor>,
)
