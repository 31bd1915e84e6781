package com.torvovik.clustertune.root.host

/**
 * A governor the host changed: the value before the first change, the value written and the
 * node's mode, so the original can be put back.
 */
data class OwnedGovernor(
    val id: String,
    val original: String,
    val applied: String,
    val mode: Int,
)
