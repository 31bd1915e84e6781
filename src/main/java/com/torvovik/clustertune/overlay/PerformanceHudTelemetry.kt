package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.apps.ForegroundAppInfo
import com.torvovik.clustertune.root.host.ClusterTuneHostClient
import com.torvovik.clustertune.root.host.HostAutoTelemetry
import com.torvovik.clustertune.root.host.HostTelemetrySessionHandle
import com.torvovik.clustertune.root.host.HostTelemetrySessionSnapshot
import com.torvovik.clustertune.root.host.HostTelemetrySessionStatus
import com.torvovik.clustertune.root.host.TelemetrySessionRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** What the HUD samples: the app whose frames count (none: CPU and GPU only) at its refresh rate. */
data class PerformanceHudTelemetryTarget(
    val packageName: String?,
    val refreshRateFps: Int,
)

/**
 * What the HUD's telemetry session published last. `PerformanceHudTelemetryState()` is the state
 * before a session started; [unavailableReason] tells why none runs.
 */
data class PerformanceHudTelemetryState(
    val sessionId: String? = null,
    val packageName: String? = null,
    val sample: HostAutoTelemetry? = null,
    val unavailableReason: String? = null,
)

/** Who the HUD was sampling when the telemetry sample was taken; Auto Tune's samples count as their own. */
internal data class PerformanceHudSamplingContext(
    val foreground: ForegroundAppInfo?,
    val autoTuneActive: Boolean,
    val autoTunePackageName: String?,
)

/** The host's telemetry sessions as the HUD uses them. The calls block, so callers use IO. */
interface PerformanceHudTelemetryBackend {
    fun start(target: PerformanceHudTelemetryTarget): HostTelemetrySessionSnapshot

    /** Reading also keeps the session alive. */
    fun read(handle: HostTelemetrySessionHandle): HostTelemetrySessionSnapshot

    fun stop(handle: HostTelemetrySessionHandle)
}

class ClusterTunePerformanceHudTelemetryBackend(
    private val client: ClusterTuneHostClient,
) : PerformanceHudTelemetryBackend {
    override fun start(target: PerformanceHudTelemetryTarget): HostTelemetrySessionSnapshot =
        client.startTelemetrySession(TelemetrySessionRequest(target.packageName, target.refreshRateFps)).getOrThrow()

    override fun read(handle: HostTelemetrySessionHandle): HostTelemetrySessionSnapshot =
        client.readTelemetrySession(handle).getOrThrow()

    override fun stop(handle: HostTelemetrySessionHandle) {
        client.stopTelemetrySession(handle).getOrThrow()
    }
}

/** Runs one telemetry session, reading it every [intervalMillis]. */
class PerformanceHudTelemetryRunner(
    private val backend: PerformanceHudTelemetryBackend,
    private val intervalMillis: Long,
) {
    /**
     * Publishes each sample of a session for [target] and returns once the host ends it. A session
     * the host does not start fails; the session is stopped however this ends.
     */
    suspend fun run(target: PerformanceHudTelemetryTarget, publish: (PerformanceHudTelemetryState) -> Unit) {
        val started = withContext(Dispatchers.IO) { backend.start(target) }
        val handle = started.handle?.takeIf { started.status == HostTelemetrySessionStatus.ACTIVE }
            ?: error(started.message ?: "Telemetry ${started.status.name.lowercase()}")
        try {
            var snapshot = started
            while (snapshot.status == HostTelemetrySessionStatus.ACTIVE) {
                publish(PerformanceHudTelemetryState(handle.sessionId, target.packageName, snapshot.telemetry))
                delay(intervalMillis)
                snapshot = withContext(Dispatchers.IO) { backend.read(handle) }
            }
            publish(PerformanceHudTelemetryState(unavailableReason = snapshot.message ?: "Telemetry ${snapshot.status.name.lowercase()}"))
        } finally {
            // A cancelled HUD still ends its session, so the host's source is free for the next.
            withContext(NonCancellable + Dispatchers.IO) { runCatching { backend.stop(handle) } }
        }
    }
}
