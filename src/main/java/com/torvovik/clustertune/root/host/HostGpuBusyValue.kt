/*
 * Carries one GPU busy sample: an optional instantaneous permille reading, busy ticks and total
 * ticks.
 */
package com.torvovik.clustertune.root.host

internal data class HostGpuBusyValue(
    val instantaneousPermille: Int? = null,
    val busyTicks: Long? = null,
    val totalTicks: Long? = null,
)
