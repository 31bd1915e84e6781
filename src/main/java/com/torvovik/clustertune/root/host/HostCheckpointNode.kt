/*
 * Immutable record of a path, a Long value, an Int mode and flags.
 */
package com.torvovik.clustertune.root.host

internal data class HostCheckpointNode(
    val path: String,
    val value: Long,
    val mode: Int,
    val maximum: Boolean,
    val pairedMaximumPath: String? = null,
)
