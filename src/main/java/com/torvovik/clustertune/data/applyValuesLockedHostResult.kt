/*
 * Sends one apply request to the root host and turns the host's reported state into an
 * ApplyOutcome. The repository builds the request, with isReset passed as fillFromCurrent and
 * maximumsOnly as allowDefaultFloor.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.CpuPolicyInfo
import com.torvovik.clustertune.model.GpuPolicyInfo
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.root.host.ClusterTuneHostClient

// Applies the values through the root host and maps the reported maximums back to policy ids.
internal suspend fun applyValuesLockedHostResult(
    client: ClusterTuneHostClient,
    repository: PerformanceRepository,
    policies: List<CpuPolicyInfo>,
    filtered: Map<Int, Int>,
    isReset: Boolean,
    gpuPolicy: GpuPolicyInfo?,
    effectiveGpuTarget: Int?,
    maximumsOnly: Boolean,
    controls: ProfileControls,
): Result<PerformanceRepository.ApplyOutcome> =
    runCatching {
        // getOrThrow rethrows a failed host call, and runCatching turns it into a failed Result
        // instead of an outcome.
        val hostState =
            client.applyProfile(
                repository.buildHostApplyRequest(
                    policies = policies,
                    values = filtered,
                    fillFromCurrent = isReset,
                    gpuPolicy = gpuPolicy,
                    desiredGpu = effectiveGpuTarget,
                    allowDefaultFloor = maximumsOnly,
                    controls = controls,
                ),
            ).getOrThrow()
        // cpuMax is paired with policies by position: policy ids 0 and 4 with cpuMax [1800000,
        // 2400000] give {0=1800000, 4=2400000}. Root is marked available because the host
        // answered.
        PerformanceRepository.ApplyOutcome(
            actualValues =
                hostState.cpuMax.mapIndexed { index, value ->
                    policies[index].id to value.toIntChecked()
                }.toMap(),
            rootAvailable = true,
            persistenceError = null,
            actualGpuMaxFrequencyHz = hostState.gpuMax?.toIntChecked(),
        )
    }
