/*
 * An external API target: resolved maximums, optional GPU maximum, controls and profile identity,
 * plus which limits were requested.
 */
package com.torvovik.clustertune.api

import com.torvovik.clustertune.model.ProfileControls

data class ExternalApiTarget(
    val maximums: Map<Int, Int>,
    val gpuMaximum: Int?,
    val controls: ProfileControls,
    val profileId: String?,
    val profileName: String,
    val requestedMaximums: Set<Int> = emptySet(),
    val requestedMinimums: Set<Int> = emptySet(),
    val requestedGpuMaximum: Boolean = false,
) {
    /**
     * Only the profile id "virtual_stock" counts as stock.
     */
    val isStock: Boolean get() = profileId == "virtual_stock"
}
