package com.torvovik.clustertune.root.host

import android.os.Process
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.root.PrivilegedExecutionResolver
import com.torvovik.clustertune.stubs.StandInDevice
import com.torvovik.clustertune.stubs.StandInDeviceTree.GPU_DEVFREQ
import com.torvovik.clustertune.stubs.StandInDeviceTree.policy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The app's client and the project's host, in-process on the stand-in device. */
@RunWith(RobolectricTestRunner::class)
class ClusterTuneHostClientTest {
    /**
     * These are lateinit because installing the device needs the Robolectric application context,
     * which is only ready in setUp.
     */
    private lateinit var device: StandInDevice
    private lateinit var client: ClusterTuneHostClient

    /**
     * Directories of the three CPU policies; every per-domain list in a request is ordered
     * policy0, policy4, policy7.
     */
    private val p0 = policy("policy0")
    private val p4 = policy("policy4")
    private val p7 = policy("policy7")

    @Before
    fun setUp() {
        device = StandInDevice.install(ApplicationProvider.getApplicationContext())
        client = ClusterTuneHostClient(device.context, PrivilegedExecutionResolver())
    }

    /**
     * Stopping the host here means the next test's client starts with no host running.
     */
    @After
    fun tearDown() = device.stopHost()

    private fun request(
        cpuMax: List<Long>,
        cpuMin: List<Long?> = emptyList(),
        cpuGovernors: List<String?> = emptyList(),
        gpuMax: Long? = null,
        gpuGovernor: String? = null,
    ): ApplyRequest {
        val gpu = client.readCapabilities().getOrThrow().gpu!!
        return ApplyRequest(cpuMax, gpuMax, cpuMin, cpuGovernors, gpuGovernor, gpuId = gpu.id, gpuMaxPath = gpu.maxPath)
    }

    @Test
    fun applyProfileWritesMaximumsMinimumsAndGovernors() {
        // Null entries leave that domain's minimum or governor untouched, so policy4 keeps its own
        // values.
        val state = client.applyProfile(
            request(
                cpuMax = listOf(1516800, 2073600, 2534400),
                cpuMin = listOf(576000, null, 1267200),
                cpuGovernors = listOf("performance", null, "powersave"),
                gpuMax = 670000000,
                gpuGovernor = "performance",
            ),
        ).getOrThrow()

        assertEquals(listOf("1516800", "2073600", "2534400"), listOf(p0, p4, p7).map { device.read("$it/scaling_max_freq") })
        // Policy4's minimum stays at 710400 because its request entry was null.
        assertEquals(listOf("576000", "710400", "1267200"), listOf(p0, p4, p7).map { device.read("$it/scaling_min_freq") })
        assertEquals(listOf("performance", "schedutil", "powersave"), listOf(p0, p4, p7).map { device.read("$it/scaling_governor") })
        assertEquals("670000000", device.read("$GPU_DEVFREQ/max_freq"))
        assertEquals("performance", device.read("$GPU_DEVFREQ/governor"))
        // The reply is the state the host read back.
        assertEquals(listOf(1516800L, 2073600, 2534400), state.cpuMax)
        assertEquals(listOf("performance", "schedutil", "powersave"), state.cpuGovernors)
        assertEquals(670000000L, state.gpuMax)

        // A profile that leaves minimums and governors alone puts back what the host changed,
        // except a governor someone else changed since.
        device.write("$p7/scaling_governor", "performance")
        // This request carries ceilings only, and the files show the host putting back what it
        // changed: minimums return to 300000 and 844800, policy0's governor to schedutil and the
        // GPU's to msm-adreno-tz, while policy7 keeps the performance governor written by the
        // test.
        client.applyProfile(request(listOf(1804800, 2419200, 2841600))).getOrThrow()
        assertEquals(listOf("300000", "710400", "844800"), listOf(p0, p4, p7).map { device.read("$it/scaling_min_freq") })
        assertEquals(listOf("schedutil", "schedutil", "performance"), listOf(p0, p4, p7).map { device.read("$it/scaling_governor") })
        assertEquals("msm-adreno-tz", device.read("$GPU_DEVFREQ/governor"))
    }

    @Test
    fun failedApplyRollsBackAndReportsItsPhase() {
        // A ceiling off the table is refused before any write.
        val invalid = client.applyProfile(request(listOf(1000000, 2419200, 2841600))).exceptionOrNull() as RemoteHostApplyFailure
        assertEquals(HostApplyPhase.VALIDATION, invalid.phase)
        assertFalse(invalid.mutationStarted)

        // The last domain's write fails after the governor and the first ceilings were written.
        device.fs.failingPaths += "$p7/scaling_max_freq"
        val failure = client.applyProfile(
            request(listOf(1017600, 1401600, 1689600), cpuMin = listOf(576000, null, null), cpuGovernors = listOf("performance", null, null)),
        ).exceptionOrNull() as RemoteHostApplyFailure
        // After the rollback every ceiling is back at its stock value, 1804800, 2419200 and
        // 2841600, and policy0's minimum and governor are back at 300000 and schedutil.
        assertEquals(HostApplyPhase.MUTATION, failure.phase)
        assertTrue(failure.mutationStarted)
        assertTrue(failure.rollbackComplete)
        assertFalse(failure.indeterminate)
        // The failure message names the path whose write failed.
        assertTrue(failure.message!!, "$p7/scaling_max_freq" in failure.message!!)
        assertEquals(listOf("1804800", "2419200", "2841600"), listOf(p0, p4, p7).map { device.read("$it/scaling_max_freq") })
        assertEquals("300000", device.read("$p0/scaling_min_freq"))
        assertEquals("schedutil", device.read("$p0/scaling_governor"))
    }

    @Test
    fun nextHostRestoresItsGovernorsFromTheJournalAndGivesUpOthers() {
        client.applyProfile(
            request(listOf(1804800, 2419200, 2841600), cpuGovernors = listOf("performance", null, null), gpuMax = 900000000, gpuGovernor = "performance"),
        ).getOrThrow()
        // The host dies without handing its governors back; meanwhile someone else sets the GPU's.
        device.stopHost()
        // Stopping the host restored nothing, so policy0 still runs the performance governor the
        // host wrote.
        assertEquals("performance", device.read("$p0/scaling_governor"))
        device.write("$GPU_DEVFREQ/governor", "powersave")

        // The client's next call launches a new host, which recovers before it answers.
        val state = client.readState().getOrThrow()
        assertEquals("schedutil", state.cpuGovernors[0])
        assertEquals("schedutil", device.read("$p0/scaling_governor"))
        assertEquals("powersave", device.read("$GPU_DEVFREQ/governor"))
        // Neither governor is owned any more.
        val journal = device.read("/data/local/tmp/clustertune-governors-${Process.myUid()}/governors.properties")
        assertTrue(journal, Regex("(?m)^count=0$").containsMatchIn(journal))
    }

    @Test
    fun appWindowMonitorPushesForegroundChanges() {
        // Observations arrive from the host's side and are queued here so the test thread can wait
        // on them with a timeout.
        val observations = LinkedBlockingQueue<HostAppObservation>()
        device.setForeground("com.example.game")
        val subscription = client.subscribeAppWindows(observations::offer).getOrThrow()

        fun awaitFocused(packageName: String) {
            // The monitor samples 50, 250 and 750 ms after a change on the fake clock.
            ShadowLooper.idleMainLooper(1, SECONDS)
            // Earlier observations may still show the previous window focused, so they are skipped
            // until the expected package is focused, and a poll that gets nothing for five seconds
            // fails the test.
            while (true) {
                val observation = observations.poll(5, SECONDS) ?: error("no observation of $packageName")
                assertEquals(null, observation.error)
                if (observation.windows.firstOrNull { it.focused }?.packageName == packageName) return
            }
        }
        awaitFocused("com.example.game")
        // Maps is then expected to be reported as the focused window.
        device.setForeground("com.example.maps", "com.example.game")
        awaitFocused("com.example.maps")
        // Closing the subscription stops the host from pushing further observations.
        subscription.close()
    }
}
