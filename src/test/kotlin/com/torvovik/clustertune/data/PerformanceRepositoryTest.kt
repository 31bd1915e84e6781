/*
 * Exercises PerformanceRepository as AppContainer builds it, over the node tree that StandInDevice
 * installs. The tests cover reading the tuner state, applying a profile, refusing stale revisions
 * and superseded manual requests, and saving and deleting app assignments. Each test gets a new
 * container, but the storage is shared by the whole process, so @Before resets profiles and normal
 * settings and @After closes the container. Effects are checked two ways: on the device, by
 * reading frequency nodes, and in storage, through the profile storage flows.
 */
package com.torvovik.clustertune.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.api.ExternalApiService
import com.torvovik.clustertune.api.PerformanceExternalApiBackend
import com.torvovik.clustertune.api.normalRevision
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.model.TunerState
import com.torvovik.clustertune.stubs.StandInDevice
import com.torvovik.clustertune.stubs.StandInDeviceTree
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository as the app's container builds it, on the stand-in device. */
@RunWith(RobolectricTestRunner::class)
class PerformanceRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val device = StandInDevice.install(app)
    /**
     * The repository, the profile storage and the settings storage all come from this one
     * container, so the tests read exactly what the repository wrote.
     */
    private val container = AppContainer(app)
    private val repository = container.repository

    // The store is one per process: start each test from no user profiles and no normal settings.
    @Before
    fun clear() = runBlocking {
        container.profileStorage.resetProfiles()
        container.profileStorage.saveNormalSettings(StoredNormalSettings(emptyMap(), null, ProfileControls(), null))
        // Selects the execution method that StandInDevice provides; state() fails if the
        // privileged host is not available.
        container.settingsStorage.update { it.copy(privilegedExecutionMethodId = StandInDevice.METHOD_ID) }
    }

    @After
    fun close() = container.close()

    /**
     * Takes the first emitted state and fails with the host error when the privileged host is
     * unavailable, so later checks never run on an empty state.
     */
    private suspend fun state(): TunerState = repository.observeState().first().also {
        assertTrue("host: ${it.privilegedHostError}", it.isPrivilegedHostAvailable)
    }

    /** The CPU maximums of policy0/4/7 and the GPU maximum, as the device's nodes hold them. */
    private fun maximums() = StandInDeviceTree.cpuPolicies.keys.map { device.read(StandInDeviceTree.policy(it) + "/scaling_max_freq") } +
        device.read(StandInDeviceTree.GPU_DEVFREQ + "/max_freq")

    @Test
    fun stateShowsDeviceAndProfilesAndApplyingAProfileWritesKeepsAndRecordsIt() = runBlocking {
        // Created before the state is read, so the profile shows up among the display profiles.
        val user = container.profileStorage.createProfile("Mine", mapOf(0 to 1017600), null, ProfileControls())
        val state = state()
        assertEquals(listOf(0, 4, 7), state.policies.map { it.id })
        // Each policy's CPUs and frequency table match the device tree, with the Long kHz values
        // narrowed to Int.
        assertEquals(StandInDeviceTree.cpuPolicies.values.map { (cpus, table) -> cpus.toList() to table.map(Long::toInt) },
            state.policies.map { it.cpuIds to it.supportedFrequencies })
        val tops = StandInDeviceTree.cpuPolicies.values.map { it.second.last().toInt() }
        // Before any apply, both the observed and the current maximum of each policy equal the top
        // of its table.
        assertEquals(listOf(tops, tops), listOf(state.policies.map { it.observedMaxFreq }, state.policies.map { it.currentMaxFreq }))
        assertEquals(StandInDeviceTree.gpuFrequencies.map(Long::toInt), state.gpuPolicy?.supportedFrequenciesHz)
        assertEquals(900000000, state.gpuPolicy?.observedMaxFrequencyHz)
        // Display order is stock first, then bundled profiles in their order, then user profiles,
        // with manual last.
        assertEquals(
            listOf("virtual_stock", "bundled_standin_battery", "bundled_standin_balanced", user.id, "virtual_manual"),
            state.displayProfiles.map { it.id },
        )
        val battery = state.displayProfiles[1]
        assertEquals(listOf("Battery", "Balanced"), state.displayProfiles.subList(1, 3).map { it.name })

        // The revision is derived from the normal settings, so it is taken before the apply and
        // compared after it.
        val before = normalRevision(container.profileStorage.normalSettings.first())
        assertTrue(repository.applyProfile(battery, state, "test").isSuccess)
        // Three CPU maximums in kHz and the GPU maximum in Hz, as the nodes hold them after
        // Battery is applied.
        assertEquals(listOf("1248000", "1401600", "1267200", "414000000"), maximums())
        val normal = container.profileStorage.normalSettings.first()
        // The normal settings record the profile's ID, its per-policy maximums and the GPU maximum
        // written.
        assertEquals(Triple(battery.id, battery.maxFrequencies, 414000000), Triple(normal.profileId, normal.values, normal.gpuMaximum))
        // The revision changes with the normal settings; that change is what makes an older
        // revision stale.
        assertNotEquals(before, normalRevision(normal))
        // History is newest first, so first() is this apply, recorded with the trigger passed in
        // and marked as manual.
        val entry = container.profileStorage.profileSwitchHistory.first().first()
        assertEquals(listOf(battery.id, "Battery", "test", true), listOf(entry.profileId, entry.profileName, entry.trigger, entry.isManual))
        val after = state()
        // A fresh state read reports Battery as active, with its maximums as the actual values.
        assertEquals(battery.id to battery.maxFrequencies, after.activeDisplayProfileId to after.actualValues)
    }

    @Test
    fun staleRevisionAndSupersededRequestLeaveTheDeviceAlone() = runBlocking {
        val stock = maximums()
        // The external API over the same container, the path the CLI's calls also take; the
        // profile is named "Battery" rather than by ID.
        val api = ExternalApiService(PerformanceExternalApiBackend(container, app, "test"))
        // A non-matching if_revision gives the conflict code and writes nothing.
        val stale = api.execute("profile.apply", "Battery", mapOf("if_revision" to "0123456789abcdef"))
        assertEquals("conflict", stale.code)
        assertEquals(stock, maximums())

        val older = PerformanceRepository.allocateManualRequestToken()
        // Allocating a newer token makes every older one stale.
        val newer = PerformanceRepository.allocateManualRequestToken()
        assertFalse(PerformanceRepository.isManualRequestCurrent(older))
        val state = state()
        // An apply carrying the stale token fails with SupersededManualApplyException and leaves
        // every node as it was.
        val superseded = repository.applyValues(state.policies, mapOf(0 to 1248000), state.gpuPolicy, null, undoGeneration = older)
        assertTrue(superseded.exceptionOrNull() is PerformanceRepository.SupersededManualApplyException)
        assertEquals(stock, maximums())
        // The failed apply does not consume or replace the newer token.
        assertTrue(PerformanceRepository.isManualRequestCurrent(newer))

        // The current revision is accepted.
        val revision = normalRevision(container.profileStorage.normalSettings.first())
        val applied = api.execute("profile.apply", "Battery", mapOf("if_revision" to revision))
        // The message is shown if the apply fails.
        assertTrue(applied.message, applied.ok)
        // The first entry is policy0's maximum.
        assertEquals("1248000", maximums().first())
    }

    @Test
    fun assignmentsAreSavedAndDeleted() = runBlocking {
        val assignment = AppProfileAssignment("com.example.game", "Game", profileId = "bundled_standin_balanced")
        // Saving returns true; the stored list then holds exactly this assignment.
        assertTrue(repository.saveAppProfileAssignment(assignment))
        assertEquals(listOf(assignment), state().appProfileAssignments)
        assertTrue(repository.deleteAppProfileAssignment(assignment.packageName))
        // A second delete of the same package returns false, since nothing is left to remove.
        assertFalse(repository.deleteAppProfileAssignment(assignment.packageName))
        assertTrue(state().appProfileAssignments.isEmpty())
    }
}
