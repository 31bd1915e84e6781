package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.ProfileControls

/**
 * The normal (non-app, non-sleep) settings as stored: CPU maximums in kHz by policy id, the GPU
 * maximum in Hz (null when none is stored), the controls and the display profile they came from.
 */
data class StoredNormalSettings(
    val values: Map<Int, Int>,
    val gpuMaximum: Int?,
    val controls: ProfileControls,
    val profileId: String?,
)
