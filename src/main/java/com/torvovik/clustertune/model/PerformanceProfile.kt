/*
 * Describes a serializable performance profile with its maximum frequencies by integer key, an
 * optional GPU cap and controls.
 */
package com.torvovik.clustertune.model

import kotlinx.serialization.Serializable

/**
 * isEditable and isDeletable default to true only when source is USER.
 */
@Serializable
data class PerformanceProfile(
    val id: String,
    val name: String,
    val maxFrequencies: Map<Int, Int>,
    val source: ProfileSource,
    val order: Int = 0,
    val isEditable: Boolean = source == ProfileSource.USER,
    val isDeletable: Boolean = source == ProfileSource.USER,
    val gpuMaxFrequencyHz: Int? = null,
    val controls: ProfileControls = ProfileControls(),
)
