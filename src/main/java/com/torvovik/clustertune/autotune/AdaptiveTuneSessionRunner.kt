package com.torvovik.clustertune.autotune

import android.util.Log
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds an app's target FPS through one backend session by stepping ceilings: frames at the
 * target lower one actuator's ceiling a step (taking the actuators in turn), frames well below it
 * raise the last lowered one back, and that actuator is not lowered again in the session. The
 * sample after each step is not judged, as it still holds frames from before the step.
 */
class AdaptiveTuneSessionRunner(
    internal val backend: AdaptiveTuneBackend,
) {
    /** A backend call's result, told apart from the null of a call that timed out. */
    internal class CompletedBackendCall<T>(val value: T)

    /** One actuator's ceilings, ascending up to its base, and the one it holds. */
    private class Stepper(val actuator: AdaptiveActuator, val ceilings: List<Long>) {
        var index = ceilings.lastIndex
    }

    /**
     * Runs Auto Tune for [packageName] at [targetFps] until [AdaptiveTuneRuntime] stops the run
     * or it fails, and tells how it ended. The backend session is stopped however it ends.
     */
    suspend fun run(packageName: String, targetFps: Int): AdaptiveTuneTermination {
        val generation = AdaptiveTuneRuntime.begin(packageName, targetFps)
        var session: AdaptiveTuneBackendSession? = null
        try {
            val started = call { backend.start(packageName, targetFps, generation) }
            session = started
            hold(started, generation)
            return AdaptiveTuneTermination.STOPPED
        } catch (error: CancellationException) {
            throw error
        } catch (error: AdaptiveTuneSupersededException) {
            AdaptiveTuneRuntime.finish(generation, AdaptiveTuneTermination.SUPERSEDED, error.message)
            return AdaptiveTuneTermination.SUPERSEDED
        } catch (error: Exception) {
            // A run stopped from outside (screen off, say) may next fail on its ended session: it stopped.
            if (!AdaptiveTuneRuntime.finish(generation, AdaptiveTuneTermination.FAILED, error.message ?: error.javaClass.simpleName)) {
                return AdaptiveTuneTermination.STOPPED
            }
            Log.w(TAG, "Auto Tune for $packageName failed", error)
            return AdaptiveTuneTermination.FAILED
        } finally {
            session?.let { started ->
                withContext(NonCancellable) {
                    runCatching { call { stopRestoredSession(started) } }
                        .onFailure { Log.w(TAG, "Unable to stop the Auto Tune session", it) }
                }
            }
            // A run cancelled from outside ends here; one that ended otherwise is no longer current.
            AdaptiveTuneRuntime.finish(generation, AdaptiveTuneTermination.STOPPED)
        }
    }

    private suspend fun hold(session: AdaptiveTuneBackendSession, generation: Long) {
        val steppers = session.cpuPolicies.filter { it.allowsAdaptiveAdjustment }.map { policy ->
            Stepper(AdaptiveActuator.CpuPolicy(policy.policyId), ladder(policy.availableCeilingsKHz, policy.baseCeilingKHz))
        }.plus(
            listOfNotNull(session.gpu?.let { Stepper(AdaptiveActuator.Gpu(it.id), ladder(it.availableCeilingsHz, it.baseCeilingHz)) }),
        ).filter { it.ceilings.size > 1 }
        val lowered = ArrayDeque<AdaptiveCeilingChange>()
        val blocked = mutableSetOf<AdaptiveActuator>()
        var next = 0
        var sequence = 0L
        var settling = false
        var settleStatus = AdaptiveTuneStatus.WATCHING_TRIAL
        AdaptiveTuneRuntime.update(generation) {
            it.copy(status = if (steppers.isEmpty()) AdaptiveTuneStatus.FROZEN else AdaptiveTuneStatus.WARMING_UP, frameBackend = session.frameBackend)
        }
        while (AdaptiveTuneRuntime.isCurrent(generation)) {
            delay(SAMPLE_INTERVAL_MILLIS)
            val (latest, observation) = call { backend.sample(session, sequence) }
            if (observation == null) continue
            sequence = latest ?: sequence
            val fps = observation.metrics?.takeUnless { it.isStale }?.fps
            val status = when {
                steppers.isEmpty() -> AdaptiveTuneStatus.FROZEN
                fps == null -> AdaptiveTuneStatus.WAITING_FOR_FRAMES
                settling -> settleStatus.also { settling = false }
                fps < session.targetFps * RAISE_BELOW && lowered.isNotEmpty() -> {
                    val undo = lowered.removeLast()
                    val stepper = steppers.first { it.actuator == undo.actuator }
                    step(session, stepper, stepper.index - undo.stepDelta)
                    blocked += undo.actuator
                    settling = true
                    settleStatus = AdaptiveTuneStatus.RECOVERING
                    AdaptiveTuneStatus.RECOVERING
                }
                fps >= session.targetFps * LOWER_FROM -> {
                    // The next actuator in turn that can still go down.
                    val stepper = steppers.indices.map { steppers[(next + it) % steppers.size] }
                        .firstOrNull { it.index > 0 && it.actuator !in blocked }
                    if (stepper == null) {
                        AdaptiveTuneStatus.FROZEN
                    } else {
                        next = (steppers.indexOf(stepper) + 1) % steppers.size
                        lowered += step(session, stepper, stepper.index - 1)
                        settling = true
                        settleStatus = AdaptiveTuneStatus.WATCHING_TRIAL
                        AdaptiveTuneStatus.OPTIMIZING
                    }
                }
                else -> AdaptiveTuneStatus.MONITORING
            }
            AdaptiveTuneRuntime.update(generation) {
                it.copy(
                    status = status,
                    measuredFps = fps,
                    p95FrameTimeMillis = observation.metrics?.p95FrameTimeMillis,
                    message = observation.message,
                    sampleTimestampNanos = observation.timestampNanos,
                    cpuLoadPercent = observation.cpuLoadPercent,
                    gpuBusyPercent = observation.gpuBusyPercent,
                )
            }
        }
    }

    /** Moves [stepper] to the ceiling at [index]. */
    private suspend fun step(session: AdaptiveTuneBackendSession, stepper: Stepper, index: Int): AdaptiveCeilingChange {
        val change = AdaptiveCeilingChange(stepper.actuator, stepper.ceilings[stepper.index], stepper.ceilings[index], index - stepper.index)
        val ceilings = when (val actuator = stepper.actuator) {
            is AdaptiveActuator.CpuPolicy -> AdaptiveFrequencyCeilings(mapOf(actuator.policyId to change.toCeiling))
            is AdaptiveActuator.Gpu -> AdaptiveFrequencyCeilings(emptyMap(), change.toCeiling)
        }
        call { backend.apply(session, ceilings) }
        stepper.index = index
        return change
    }

    private suspend fun <T> call(block: suspend () -> T): T =
        (withTimeoutOrNull(CALL_TIMEOUT_MILLIS) { completedBackendCall(block) } ?: throw TimeoutException("Auto Tune backend did not answer")).value

    private companion object {
        const val TAG = "AdaptiveTune"
        const val SAMPLE_INTERVAL_MILLIS = 1_000L
        const val CALL_TIMEOUT_MILLIS = 30_000L
        // At or above 95% of the target the app holds it; below 90% it is short of it.
        const val LOWER_FROM = 0.95
        const val RAISE_BELOW = 0.9

        /** The ceilings up to [base], with [base] as the top, ascending. */
        fun ladder(available: List<Long>, base: Long) = (available.filter { it < base } + base).distinct().sorted()
    }
}
