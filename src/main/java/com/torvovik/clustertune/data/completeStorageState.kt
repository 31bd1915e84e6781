/*
 * Builds a full StorageState by copying every field of the partial state unchanged and adding the
 * separately passed rootConfigJson and powerModeId.
 */
package com.torvovik.clustertune.data

internal suspend fun completeStorageState(
    state: PartialStorageState,
    rootConfigJson: String,
    powerModeId: String,
): StorageState =
    StorageState(
        storedProfiles = state.storedProfiles,
        deletedBundledProfileIds = state.deletedBundledProfileIds,
        displayOrder = state.displayOrder,
        lastValues = state.lastValues,
        lastGpuValue = state.lastGpuValue,
        appProfileAssignments = state.appProfileAssignments,
        rootConfigJson = rootConfigJson,
        powerModeId = powerModeId,
        controls = state.controls,
    )
