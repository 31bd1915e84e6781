package com.torvovik.clustertune.autotune

import com.torvovik.clustertune.autotune.AdaptiveTuneStatus.FROZEN
import com.torvovik.clustertune.autotune.AdaptiveTuneStatus.MONITORING
import com.torvovik.clustertune.autotune.AdaptiveTuneStatus.OPTIMIZING
import com.torvovik.clustertune.autotune.AdaptiveTuneStatus.RECOVERING
import com.torvovik.clustertune.autotune.AdaptiveTuneStatus.WAITING_FOR_FRAMES
import com.torvovik.clustertune.autotune.AdaptiveTuneStatus.WATCHING_TRIAL
import com.torvovik.clustertune.data.PerformanceRepository
import com.torvovik.clustertune.root.host.HostAutoSessionHandle
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The runner's own loop, on a backend that plays frame rates and records the steps (in virtual time). */
@RunWith(RobolectricTestRunner::class)
class AdaptiveTuneSessionRunnerTest {
    // A coordinator left running by another test stops only runs under its own lease.
    private val lease = AdaptiveTuneRuntime.acquireCoordinatorLease()

    @After
    fun release() = AdaptiveTuneRuntime.releaseCoordinatorLease(lease)

    /** Gives one frame rate of [fps] a sample (null: no frames), then stops the run as from outside. */
    private class ScriptedBackend(
        private val fps: List<Double?>,
        private val startFailure: Exception? = null,
        private val applyFailure: Exception? = null,
        // What the sample after the stop throws, as a host whose session was stopped meanwhile does.
        private val stoppedFailure: Exception? = null,
    ) : AdaptiveTuneBackend {
        val steps = mutableListOf<String>()
        // The status each sample led to, read when the next one is taken.
        val statuses = mutableListOf<AdaptiveTuneStatus?>()
        var stops = 0

        override suspend fun start(packageName: String, targetFps: Int, generation: Long): AdaptiveTuneBackendSession {
            startFailure?.let { throw it }
            val context = PerformanceRepository.AutoTuneContext(
                HostAutoSessionHandle("s", 1), targetFps, generation, emptyList(), null, null, AdaptiveFrequencyCeilings(emptyMap()),
            )
            // policy7 may not move; the GPU's ceilings above its base are left out.
            val cpu = listOf(AdaptiveCpuPolicy(0, listOf(1, 2, 3), 3), AdaptiveCpuPolicy(4, listOf(10, 20), 20), AdaptiveCpuPolicy(7, listOf(5, 6), 6, false))
            return AdaptiveTuneBackendSession(context, cpu, AdaptiveGpuDomain(availableCeilingsHz = listOf(100, 200, 300), baseCeilingHz = 200), null)
        }

        override suspend fun sample(session: AdaptiveTuneBackendSession, afterSequence: Long): Pair<Long?, AdaptiveTuneObservation?> {
            statuses += AdaptiveTuneRuntime.state.value.status
            val index = statuses.size - 1
            if (index == fps.size) {
                AdaptiveTuneRuntime.stopCurrent(AdaptiveTuneTermination.STOPPED, "Screen off")
                stoppedFailure?.let { throw it }
                return null to null
            }
            return index.toLong() to AdaptiveTuneObservation(fps[index]?.let { AdaptiveFrameMetrics(it) }, index.toLong())
        }

        override suspend fun apply(session: AdaptiveTuneBackendSession, ceilings: AdaptiveFrequencyCeilings) {
            applyFailure?.let { throw it }
            steps += ceilings.cpuKHz.map { "cpu${it.key}=${it.value}" } + listOfNotNull(ceilings.gpuHz?.let { "gpu=$it" })
        }

        override suspend fun heartbeat(session: AdaptiveTuneBackendSession) = Unit

        override suspend fun stop(session: AdaptiveTuneBackendSession) {
            stops++
        }
    }

    @Test
    fun lowersInTurnAtTheTargetSkipsTheSampleAfterAStepAndUndoesTheLastLoweringBelowIt() = runTest {
        val backend = ScriptedBackend(listOf(60.0, 30.0, 60.0, 60.0, 55.0, null, 50.0, 60.0, 60.0, 60.0, 60.0, 60.0, 60.0))
        assertEquals(AdaptiveTuneTermination.STOPPED, AdaptiveTuneSessionRunner(backend).run("com.example.game", 60))
        assertEquals(listOf("cpu0=2", "cpu4=10", "cpu4=20", "gpu=100", "cpu0=1"), backend.steps)
        assertEquals(
            // 30 right after a step is not judged; 55 is short of 95% but not below 90%; policy4, once
            // raised back, is not lowered again, so at the end nothing can go down.
            listOf(OPTIMIZING, WATCHING_TRIAL, OPTIMIZING, WATCHING_TRIAL, MONITORING, WAITING_FOR_FRAMES, RECOVERING, RECOVERING,
                OPTIMIZING, WATCHING_TRIAL, OPTIMIZING, WATCHING_TRIAL, FROZEN),
            backend.statuses.drop(1),
        )
        assertEquals(1, backend.stops)
        assertEquals(AdaptiveTuneTermination.STOPPED, AdaptiveTuneRuntime.state.value.reason)
    }

    @Test
    fun aFailedStepFailsTheRunButNotOnceStoppedAndASupersededStartStopsNothing() = runTest {
        val failing = ScriptedBackend(listOf(60.0), applyFailure = IllegalStateException("node gone"))
        assertEquals(AdaptiveTuneTermination.FAILED, AdaptiveTuneSessionRunner(failing).run("com.example.game", 60))
        assertEquals(1, failing.stops)
        AdaptiveTuneRuntime.state.value.let { assertEquals(listOf(false, AdaptiveTuneTermination.FAILED, "node gone"), listOf(it.active, it.reason, it.message)) }

        val stopped = ScriptedBackend(emptyList(), stoppedFailure = IllegalStateException("Auto Tune session stopped"))
        assertEquals(AdaptiveTuneTermination.STOPPED, AdaptiveTuneSessionRunner(stopped).run("com.example.game", 60))
        assertEquals(1, stopped.stops)
        AdaptiveTuneRuntime.state.value.let { assertEquals(listOf(AdaptiveTuneTermination.STOPPED, "Screen off"), listOf(it.reason, it.message)) }

        val superseded = ScriptedBackend(emptyList(), startFailure = AdaptiveTuneSupersededException())
        assertEquals(AdaptiveTuneTermination.SUPERSEDED, AdaptiveTuneSessionRunner(superseded).run("com.example.game", 60))
        assertEquals(0, superseded.stops)
        assertEquals(AdaptiveTuneTermination.SUPERSEDED, AdaptiveTuneRuntime.state.value.reason)
    }
}
