/*
 * Pairs a Result<Unit> outcome with an optional profile id and an optional effective state.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.EffectiveProfileState

internal data class SleepRestoreApply(
    val result: Result<Unit>,
    val profileId: String?,
    val effectiveProfileState: EffectiveProfileState?,
)
