/*
 * Draws the chip for one lazy-list index, deriving its active, selected and applying flags by
 * matching the profile id against tuner state and the in-progress id.
 */
package com.torvovik.clustertune.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.TunerState

internal class ProfileChipItem(
    private val items: List<PerformanceProfile>,
    private val stripUnderclockSuffix: Boolean,
    private val state: TunerState,
    private val applyingProfileId: String?,
    private val onApplyProfile: (PerformanceProfile) -> Unit,
    private val compact: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be a valid position in items.
        val profile = items[index]
        // The click lambda is remembered per callback and profile, so recomposition reuses it
        // until either changes.
        ProfileSelectorChip(
            text = displayNameForTuner(profile.name, stripUnderclockSuffix),
            active = profile.id == state.activeDisplayProfileId,
            selected = profile.id == state.selectedDisplayProfileId,
            applying = applyingProfileId == profile.id,
            onClick = remember(onApplyProfile, profile) { { onApplyProfile(profile) } },
            compact = compact
        )
    }
}
