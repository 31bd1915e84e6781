/*
 * Binds one profile, which may be null, to the apply callback as a no-argument chip action.
 */
package com.torvovik.clustertune.ui

import com.torvovik.clustertune.model.PerformanceProfile

internal class ProfileChipApplyAction(
    private val onApplyProfile: (PerformanceProfile?) -> Unit,
    private val profile: PerformanceProfile?,
) : Function0<Unit> {
    override fun invoke() = onApplyProfile(profile)
}
