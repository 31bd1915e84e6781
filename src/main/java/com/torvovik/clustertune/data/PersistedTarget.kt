package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.CpuPolicyInfo
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileControls

/**
 * The target that the stored normal settings describe on the policies the device has now.
 *
 * Values and controls of policies that are gone are dropped, and the profile id is kept only while
 * that profile is still shown. The stock profile resets to the observed maximums. Null when no
 * value is stored for any current policy.
 */
fun resolvePersistedTarget(
    policies: List<CpuPolicyInfo>,
    displayProfiles: List<PerformanceProfile>,
    profileId: String?,
    cpuValues: Map<Int, Int>,
    gpuValue: Int?,
    observedGpuFrequency: Int?,
    controls: ProfileControls,
): ResolvedPerformanceTarget? {
    if (profileId == "virtual_stock") {
        return resolveLegacyStockBaseline(policies).copy(gpuValue = observedGpuFrequency)
    }
    val ids = policies.map { it.id }.toSet()
    val values = cpuValues.filterKeys { it in ids }
    if (values.isEmpty()) return null
    return ResolvedPerformanceTarget(
        values = values,
        profileId = profileId?.takeIf { id -> displayProfiles.any { it.id == id } },
        isReset = false,
        gpuValue = gpuValue,
        controls = controls.copy(
            minFrequencies = controls.minFrequencies.filterKeys { it in ids },
            cpuGovernors = controls.cpuGovernors.filterKeys { it in ids },
        ),
    )
}

/**
 * Stock on every policy: its observed maximum and no managed controls. Installs that stored no
 * normal settings ran at stock, so this is their baseline.
 */
fun resolveLegacyStockBaseline(policies: List<CpuPolicyInfo>): ResolvedPerformanceTarget =
    ResolvedPerformanceTarget(
        values = policies.associate { it.id to it.observedMaxFreq },
        profileId = "virtual_stock",
        isReset = true,
    )
