/*
 * Starts a PartialStorageState from the stored profiles, deleted ids, display order, last CPU
 * values and app assignments. lastGpuValue starts as null and controls keep their constructor
 * default, so withGpuAndControls must fill both.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.PerformanceProfile

internal suspend fun storageBaseState(
    storedProfiles: List<PerformanceProfile>,
    deletedBundledProfileIds: Set<String>,
    displayOrder: List<String>,
    lastValues: Map<Int, Int>,
    appProfileAssignments: List<AppProfileAssignment>,
): PartialStorageState =
    PartialStorageState(
        storedProfiles = storedProfiles,
        deletedBundledProfileIds = deletedBundledProfileIds,
        displayOrder = displayOrder,
        lastValues = lastValues,
        lastGpuValue = null,
        appProfileAssignments = appProfileAssignments,
    )
