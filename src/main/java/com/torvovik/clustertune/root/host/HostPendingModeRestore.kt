/*
 * Holds two permission modes as plain values: an owned and a target.
 */
package com.torvovik.clustertune.root.host

internal data class HostPendingModeRestore(
    val ownedMode: Int,
    val targetMode: Int,
)
