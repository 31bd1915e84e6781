/*
 * Carries an Int-to-Int value map, an optional profile id, a reset flag, an optional GPU value and
 * default controls.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.ProfileControls

data class ResolvedPerformanceTarget(
    val values: Map<Int, Int>,
    val profileId: String?,
    val isReset: Boolean,
    val gpuValue: Int? = null,
    val controls: ProfileControls = ProfileControls(),
)
