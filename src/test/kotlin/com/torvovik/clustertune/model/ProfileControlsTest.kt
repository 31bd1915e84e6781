/*
 * Checks ProfileControls, which hold per-policy minimum frequencies, per-policy CPU governors and
 * one GPU governor. isSatisfiedBy compares wanted controls with actual ones. withMinimum and
 * withGovernor return copies with one policy's entry set or removed. validateProfileControls
 * throws IllegalArgumentException for any target the given CPU and GPU policies cannot take. All
 * cases run against one CPU policy 0 and one GPU policy.
 */
package com.torvovik.clustertune.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileControlsTest {
    /**
     * Policy 0 has the table 600, 1000 and 1400, 300 as an extra minimum candidate, and a current
     * maximum of 1000, below the top of its table.
     */
    private val policy = CpuPolicyInfo(
        id = 0,
        cpuIds = listOf(0, 1),
        supportedFrequencies = listOf(600, 1000, 1400),
        selectableMaxFreq = 1400,
        observedMaxFreq = 1400,
        currentMaxFreq = 1000,
        minimumCandidates = listOf(300),
        governorPath = "/policy0/scaling_governor",
        availableGovernors = listOf("schedutil", "performance"),
    )
    /**
     * The GPU offers only msm-adreno-tz as a governor.
     */
    private val gpu = GpuPolicyInfo(listOf(300, 600), 600, 600, "/gpu/governor", listOf("msm-adreno-tz"))

    @Test
    fun isSatisfiedByTreatsMinimumsAsLowerBoundsAndGovernorsAsExact() {
        val wanted = ProfileControls(mapOf(0 to 1000), mapOf(0 to "performance"), "msm-adreno-tz")
        val actual = ProfileControls(mapOf(0 to 1400), mapOf(0 to "performance"), "msm-adreno-tz")
        // An actual minimum of 1400 meets the wanted lower bound of 1000.
        assertTrue(wanted.isSatisfiedBy(actual))
        // 600 is below the wanted 1000, so the controls are not satisfied.
        assertFalse(wanted.isSatisfiedBy(actual.copy(minFrequencies = mapOf(0 to 600))))
        // A wanted minimum with no actual value is not satisfied.
        assertFalse(wanted.isSatisfiedBy(actual.copy(minFrequencies = emptyMap())))
        // Governors must match exactly.
        assertFalse(wanted.isSatisfiedBy(actual.copy(cpuGovernors = mapOf(0 to "schedutil"))))
        // A missing GPU governor fails too.
        assertFalse(wanted.isSatisfiedBy(actual.copy(gpuGovernor = null)))
        // Unmanaged values accept anything.
        assertTrue(ProfileControls().isSatisfiedBy(ProfileControls(mapOf(0 to 1), mapOf(0 to "x"), "y")))
    }

    @Test
    fun withMinimumAndWithGovernorSetOrDropOnePolicy() {
        val controls = ProfileControls(mapOf(0 to 600, 4 to 700), mapOf(0 to "schedutil"), "gpu")
        // Only policy 0's entry changes; policy 4's stays.
        assertEquals(mapOf(0 to 1000, 4 to 700), controls.withMinimum(0, 1000).minFrequencies)
        // A null value removes the key instead of storing null.
        assertEquals(mapOf(4 to 700), controls.withMinimum(0, null).minFrequencies)
        assertEquals(mapOf(0 to "schedutil", 4 to "performance"), controls.withGovernor(4, "performance").cpuGovernors)
        // Clearing the only CPU governor leaves the minimums and the GPU governor as they were.
        val cleared = controls.withGovernor(0, null)
        assertTrue(cleared.cpuGovernors.isEmpty())
        assertEquals(controls.minFrequencies to "gpu", cleared.minFrequencies to cleared.gpuGovernor)
        // Setting and then clearing the only value leaves empty controls.
        assertTrue(ProfileControls().withMinimum(0, 600).withMinimum(0, null).isEmpty())
    }

    @Test
    fun validateProfileControlsAcceptsSupportedTargetsOnly() {
        // Defaults: no supplied maximums and the GPU policy present.
        fun validate(controls: ProfileControls, maximums: Map<Int, Int> = emptyMap(), gpuPolicy: GpuPolicyInfo? = gpu) =
            validateProfileControls(controls, listOf(policy), maximums, gpuPolicy)
        // A minimum candidate off the table is allowed; the supplied maximum wins over the current one.
        validate(ProfileControls(mapOf(0 to 300), mapOf(0 to "performance"), "msm-adreno-tz"))
        // A minimum of 1400 passes when the supplied maximum is 1400.
        validate(ProfileControls(minFrequencies = mapOf(0 to 1400)), maximums = mapOf(0 to 1400))
        listOf(
            ProfileControls(minFrequencies = mapOf(0 to 1400)) to emptyMap(),
            ProfileControls(minFrequencies = mapOf(0 to 1000)) to mapOf(0 to 600),
            ProfileControls(minFrequencies = mapOf(0 to 700)) to emptyMap(),
            ProfileControls(minFrequencies = mapOf(4 to 600)) to emptyMap(),
            ProfileControls(cpuGovernors = mapOf(0 to "powersave")) to emptyMap(),
            ProfileControls(gpuGovernor = "performance") to emptyMap(),
        ).forEach { (controls, maximums) ->
            assertThrows(IllegalArgumentException::class.java) { validate(controls, maximums) }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A governor cannot be set on a policy without a governor path.
            validateProfileControls(ProfileControls(cpuGovernors = mapOf(0 to "performance")), listOf(policy.copy(governorPath = null)), emptyMap(), gpu)
        }
        // A GPU governor needs a GPU policy.
        assertThrows(IllegalArgumentException::class.java) { validate(ProfileControls(gpuGovernor = "msm-adreno-tz"), gpuPolicy = null) }
    }
}
