package com.torvovik.clustertune.model

import com.torvovik.clustertune.autotune.AdaptiveTuneRuntimeState

/**
 * The tuner's view of the device and the app. CPU values are kHz per policy id, GPU values Hz.
 *
 * "current" values are those the tuner edits (and applies or saves as a profile), "actual" ones
 * were read back from the device, and "applied" controls are those last requested.
 */
data class TunerState(
    val policies: List<CpuPolicyInfo> = emptyList(),
    val gpuPolicy: GpuPolicyInfo? = null,
    /** Every profile in display order, the virtual ones included. */
    val displayProfiles: List<PerformanceProfile> = emptyList(),
    val appProfileAssignments: List<AppProfileAssignment> = emptyList(),
    val currentValues: Map<Int, Int> = emptyMap(),
    val currentGpuMaxFrequencyHz: Int? = null,
    val currentControls: ProfileControls = ProfileControls(),
    val actualValues: Map<Int, Int> = emptyMap(),
    val actualGpuMaxFrequencyHz: Int? = null,
    val actualControls: ProfileControls = ProfileControls(),
    val appliedControls: ProfileControls = ProfileControls(),
    /** The profile whose values are in effect. */
    val activeDisplayProfileId: String? = null,
    val activeDisplayProfileName: String? = null,
    /** The profile the user last picked. */
    val selectedDisplayProfileId: String? = null,
    /** True until the first read of the policies finished. */
    val isLoading: Boolean = true,
    val isPrivilegedHostAvailable: Boolean = false,
    val privilegedExecutionMethodId: String? = null,
    val privilegedHostError: String? = null,
    val autoTuneRuntime: AdaptiveTuneRuntimeState = AdaptiveTuneRuntimeState(),
)
