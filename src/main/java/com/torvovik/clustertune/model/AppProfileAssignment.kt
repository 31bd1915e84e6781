package com.torvovik.clustertune.model

import kotlinx.serialization.Serializable

/**
 * What applies while one app is visible: a profile, custom values, or an Auto Tune target.
 *
 * Empty custom values and a null GPU maximum leave those values at the normal profile's.
 */
@Serializable
data class AppProfileAssignment(
    val packageName: String,
    val appLabel: String,
    val profileId: String? = null,
    val customMaxFrequencies: Map<Int, Int> = emptyMap(),
    val customGpuMaxFrequencyHz: Int? = null,
    val customControls: ProfileControls = ProfileControls(),
    val autoTuneTargetFps: Int? = null,
) {
    /** No profile is named, so the custom values apply (unless Auto Tune takes over). */
    val isCustom: Boolean get() = profileId == null

    val isAutoTune: Boolean get() = autoTuneTargetFps != null
}
