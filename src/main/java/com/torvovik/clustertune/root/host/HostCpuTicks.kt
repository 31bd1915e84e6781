/*
 * Holds a total tick count and an idle tick count as Longs.
 */
package com.torvovik.clustertune.root.host

internal data class HostCpuTicks(
    val total: Long,
    val idle: Long,
)
