/*
 * Returns a copy with lastGpuValue and controls replaced. A null lastGpuValue clears any earlier
 * GPU value.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.ProfileControls

internal suspend fun withGpuAndControls(
    state: PartialStorageState,
    lastGpuValue: Int?,
    controls: ProfileControls,
): PartialStorageState =
    state.copy(lastGpuValue = lastGpuValue, controls = controls)
