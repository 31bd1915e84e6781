/*
 * Checks every managed value of a ProfileControls against the CPU policies, per-policy maximums
 * and GPU policy, in order: minimum frequencies, CPU governors, then GPU governor. Returns
 * normally only if all pass; unmanaged values are skipped.
 */
package com.torvovik.clustertune.model

/**
 * Validates the whole set of controls against the available policies.
 *
 * Throws [IllegalArgumentException] on the first unsupported target.
 */
fun validateProfileControls(
    controls: ProfileControls,
    policies: List<CpuPolicyInfo>,
    maximums: Map<Int, Int>,
    gpuPolicy: GpuPolicyInfo?,
) {
    // With duplicate ids the last policy wins.
    val policiesById = policies.associateBy { it.id }
    controls.minFrequencies.forEach { (policyId, targetKhz) ->
        val policy = policiesById[policyId]
            ?: throw IllegalArgumentException("CPU policy $policyId is unavailable")
        val supportedTargets = policy.supportedFrequencies + policy.minimumCandidates
        // An entry in maximums overrides currentMaxFreq, so target 1800000 against maximum 1500000
        // fails even when supported.
        val rootMaximumKhz = maximums[policyId] ?: policy.currentMaxFreq
        require(targetKhz > 0 && targetKhz in supportedTargets && targetKhz <= rootMaximumKhz) {
            "Unsupported minimum or minimum exceeds maximum for CPU $policyId"
        }
    }
    controls.cpuGovernors.forEach { (policyId, governor) ->
        val policy = policiesById[policyId]
            ?: throw IllegalArgumentException("CPU policy $policyId is unavailable")
        // A listed governor still fails without a governorPath.
        require(policy.governorPath != null && governor in policy.availableGovernors) {
            "Unsupported governor for CPU $policyId: $governor"
        }
    }
    // A missing gpuPolicy rejects any GPU governor.
    controls.gpuGovernor?.let { governor ->
        require(
            gpuPolicy?.governorPath != null &&
                governor in gpuPolicy.availableGovernors,
        ) { "Unsupported GPU governor: $governor" }
    }
}
