/*
 * Adapts the repository's host Auto Tune sessions to the runner's backend interface. start turns
 * the session context from the repository into steppable CPU policies and an optional GPU domain.
 * sample reads the telemetry newer than a given sequence. apply and stop go through the
 * repository's own locked calls. Telemetry and heartbeat reads run on the IO dispatcher, and their
 * snapshot must still be ACTIVE; otherwise requireActive throws and the call fails.
 */
package com.torvovik.clustertune.autotune

import com.torvovik.clustertune.data.PerformanceRepository
import com.torvovik.clustertune.root.host.HostAutoSessionSnapshot
import com.torvovik.clustertune.root.host.HostTelemetrySessionStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Auto Tune over the host's auto sessions, through the repository that owns the hardware. */
class HostAdaptiveTuneBackend(
    private val repository: PerformanceRepository,
) : AdaptiveTuneBackend {
    override suspend fun start(packageName: String, targetFps: Int, generation: Long): AdaptiveTuneBackendSession {
        val context = repository.startAutoTuneSession(packageName, targetFps, generation)
        val base = context.ceilings
        return AdaptiveTuneBackendSession(
            context = context,
            cpuPolicies = context.policies.mapNotNull { policy ->
                val ceilings = policy.supportedFrequencies.filter { it <= policy.selectableMaxFreq }.map(Int::toLong)
                // A policy joins only with a positive base ceiling. Its ceilings are its supported
                // frequencies up to the selectable maximum, and it allows adjustment only when
                // there are at least two of them.
                base.cpuKHz[policy.id]?.takeIf { it > 0 }?.let { AdaptiveCpuPolicy(policy.id, ceilings, it, ceilings.size > 1) }
            },
            gpu = context.gpuPolicy?.let { gpu ->
                val ceilings = gpu.supportedFrequenciesHz.filter { it <= gpu.selectableMaxFrequencyHz }.map(Int::toLong)
                // The GPU joins only with a positive base and at least two ceilings; otherwise it
                // is null and only CPU policies can be stepped.
                base.gpuHz?.takeIf { it > 0 && ceilings.size > 1 }?.let { AdaptiveGpuDomain(availableCeilingsHz = ceilings, baseCeilingHz = it) }
            },
            frameBackend = context.frameBackend,
        )
    }

    /** Nothing newer than [afterSequence] gives (null, null). */
    override suspend fun sample(
        session: AdaptiveTuneBackendSession,
        afterSequence: Long,
    ): Pair<Long?, AdaptiveTuneObservation?> {
        val snapshot = withContext(Dispatchers.IO) {
            repository.hostClient.readAutoTelemetry(session.context.handle).getOrThrow()
        }.requireActive()
        // A sequence not above afterSequence is one the runner already has, so it counts as
        // nothing new.
        val telemetry = snapshot.telemetry?.takeIf { it.sequence > afterSequence } ?: return null to null
        val metrics = telemetry.framesPerSecond?.let { fps ->
            AdaptiveFrameMetrics(fps, telemetry.p95FrameTimeMillis, telemetry.slowFrameRatio, telemetry.framesStale)
        }
        // The telemetry's own message takes precedence over the snapshot's.
        return telemetry.sequence to AdaptiveTuneObservation(
            metrics = metrics,
            timestampNanos = telemetry.timestampNanos,
            cpuLoadPercent = telemetry.cpuLoadPercent,
            gpuBusyPercent = telemetry.gpuBusyPercent,
            message = telemetry.message ?: snapshot.message,
        )
    }

    override suspend fun apply(session: AdaptiveTuneBackendSession, ceilings: AdaptiveFrequencyCeilings) =
        repository.applyAutoTuneStep(session.context, ceilings)

    override suspend fun heartbeat(session: AdaptiveTuneBackendSession) {
        withContext(Dispatchers.IO) {
            repository.hostClient.heartbeatAutoSession(session.context.handle).getOrThrow()
        }.requireActive()
    }

    override suspend fun stop(session: AdaptiveTuneBackendSession) =
        repository.stopAutoTuneSession(session.context)
}

/** A session the host ended (its heartbeat lapsed, or the host restarted) fails the caller. */
internal fun HostAutoSessionSnapshot.requireActive(): HostAutoSessionSnapshot = apply {
    // check throws IllegalStateException carrying the host's message, or else the status name in
    // lower case.
    check(status == HostTelemetrySessionStatus.ACTIVE) {
        message ?: "Auto Tune session ${status.name.lowercase()}"
    }
}
