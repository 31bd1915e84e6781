package com.torvovik.clustertune.model

import kotlinx.serialization.Serializable

/**
 * Profile-scoped CPU and GPU controls.
 *
 * Empty collections and a null GPU governor mean the profile does not manage that value.
 */
@Serializable
data class ProfileControls(
    val minFrequencies: Map<Int, Int> = emptyMap(),
    val cpuGovernors: Map<Int, String> = emptyMap(),
    val gpuGovernor: String? = null,
) {
    fun isEmpty() = minFrequencies.isEmpty() && cpuGovernors.isEmpty() && gpuGovernor == null

    /** Checks that [actual] meets every managed value; minimum frequencies are lower bounds. */
    fun isSatisfiedBy(actual: ProfileControls): Boolean {
        // A policy missing from actual counts as 0 kHz, so any positive target fails; a higher
        // actual minimum still passes.
        if (minFrequencies.any { (policy, target) -> (actual.minFrequencies[policy] ?: 0) < target }) {
            return false
        }
        // Governors must match exactly; a policy absent from actual reads as null and fails.
        if (cpuGovernors.any { (policy, target) -> actual.cpuGovernors[policy] != target }) {
            return false
        }
        return gpuGovernor == null || gpuGovernor == actual.gpuGovernor
    }

    fun withMinimum(id: Int, value: Int?): ProfileControls {
        // A null value drops the policy's entry, leaving that policy unmanaged instead of storing
        // null.
        val nextMinimumCpu = value?.let { minFrequencies + (id to it) }
            ?: minFrequencies - id
        return copy(minFrequencies = nextMinimumCpu)
    }

    fun withGovernor(id: Int, value: String?): ProfileControls {
        val nextCpuGovernors = value?.let { cpuGovernors + (id to it) }
            ?: cpuGovernors - id
        return copy(cpuGovernors = nextCpuGovernors)
    }
}
