package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileControls

/** Everything the repository reads from storage at once. */
data class StorageState(
    val storedProfiles: List<PerformanceProfile>,
    val deletedBundledProfileIds: Set<String>,
    val displayOrder: List<String>,
    val lastValues: Map<Int, Int>,
    val lastGpuValue: Int?,
    val appProfileAssignments: List<AppProfileAssignment>,
    val rootConfigJson: String,
    val powerModeId: String,
    val controls: ProfileControls = ProfileControls(),
)

/** A [StorageState] still without the root configuration and the power mode. */
data class PartialStorageState(
    val storedProfiles: List<PerformanceProfile>,
    val deletedBundledProfileIds: Set<String>,
    val displayOrder: List<String>,
    val lastValues: Map<Int, Int>,
    val lastGpuValue: Int?,
    val appProfileAssignments: List<AppProfileAssignment>,
    val controls: ProfileControls = ProfileControls(),
)
