/*
 * Groups a list of HostCheckpointNode entries into a single hardware checkpoint.
 */
package com.torvovik.clustertune.root.host

internal data class HostHardwareCheckpoint(
    val nodes: List<HostCheckpointNode>,
)
