package com.torvovik.clustertune.model

import kotlinx.serialization.Serializable

/**
 * The profile in effect now, named for display. An app source lists the packages whose
 * assignments produced it.
 */
@Serializable
data class EffectiveProfileState(
    val id: String,
    val name: String,
    val source: EffectiveProfileSource,
    val contributingPackageNames: List<String> = emptyList(),
)
