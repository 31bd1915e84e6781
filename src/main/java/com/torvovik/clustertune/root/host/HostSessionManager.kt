/*
 * Holds at most one telemetry session and one Auto Tune session, each a Session with its own
 * deadline, baselines and sample counter. Every public method and the deadline callback run under
 * this object's monitor, so starting, reading, stopping and expiring never interleave. Starting a
 * session begins the telemetry source, then takes a first sample that only sets baselines and
 * schedules the deadline. Every later read or heartbeat pushes the deadline back. Ending a session
 * ends the source, restores the Auto Tune checkpoint and stores the final snapshot, so a handle
 * that arrives later gets that ending rather than an error.
 */
package com.torvovik.clustertune.root.host

import java.util.UUID

/**
 * The host's telemetry sessions (the HUD) and its Auto Tune session. Both read the one telemetry
 * source, so an Auto Tune session ends a telemetry session. Each ends by itself when its heartbeat
 * stops. An Auto Tune session checkpoints the ceilings at its start and restores them however it
 * ends. Its monitor is also the lock for every hardware write of the host.
 */
internal class HostSessionManager(
    private val fs: HostFilesystem,
    private val capabilities: HostCapabilities,
    private val engine: HostApplyEngine,
    private val source: HostTelemetrySource,
    private val hostEpoch: Long,
    private val applyProfile: (ApplyRequest) -> Unit,
    private val clock: HostMonotonicClock = SystemHostMonotonicClock,
) : AutoCloseable {
    private val expiry = HostDeadlineTask(this, { expire() }, clock)
    /**
     * While an Auto Tune session exists this stays null: startAuto ends any telemetry session, and
     * startTelemetry refuses to open one.
     */
    private var telemetry: Session? = null
    private var auto: Session? = null
    // Ended sessions answer later calls with how they ended; only the last 16 are kept.
    private val ended = object : LinkedHashMap<String, Any>() {
        // Holds both snapshot types under session ids. Inserting a 17th entry drops the oldest,
        // and the endedTelemetry and endedAuto casts pick the matching type.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Any>?) = size > 16
    }
    /**
     * For ".../kgsl-3d0/devfreq/max_freq" the parent ends in "/devfreq", so this becomes
     * ".../kgsl-3d0". For "/sys/class/devfreq/X/max_freq" it stays "/sys/class/devfreq/X". The GPU
     * busy nodes are read under this path.
     */
    private val gpuDevice = capabilities.gpu?.maxPath?.substringBeforeLast('/')
        ?.let { if (it.endsWith("/devfreq")) it.substringBeforeLast('/') else it }

    private inner class Session(
        val id: String,
        val packageName: String?,
        val targetFps: Int,
        private val timeoutNanos: Long,
        val checkpoint: HostHardwareCheckpoint?,
    ) {
        var deadline = 0L
        private var sequence = 0L
        /**
         * The newest present time already counted. It serves as the start of the next sample's
         * first frame interval.
         */
        private var lastPresent: Long? = null
        private var lastTicks: HostCpuTicks? = null

        fun touch() {
            // With a 3000 ms timeout (3_000_000_000 ns) and a clock at 10 s, the deadline becomes
            // 13 s.
            deadline = clock.nanoTime() + timeoutNanos
            expiry.scheduleAt(deadline)
        }

        fun sample(): HostAutoTelemetry {
            // A session without a package never samples the source, so it reports no frame data.
            val raw = if (packageName != null) source.sample() else HostRawTelemetry(null, "no app")
            // Only frames presented since the previous sample count, measured from the last one.
            val fresh = raw.frames?.presentedNanos.orEmpty().filter { present -> lastPresent.let { it == null || present > it } }
            // With lastPresent 100 and fresh [116, 132], the metrics see [100, 116, 132], which is
            // two intervals. At 60 fps the slow threshold is 1_500_000_000 / 60 = 25_000_000 ns.
            val metrics = HostTelemetryParsers.frameMetrics(listOfNotNull(lastPresent.takeIf { fresh.isNotEmpty() }) + fresh,
                // Slow means longer than one and a half target frame times, else refresh periods.
                if (targetFps > 0) 1_500_000_000L / targetFps else raw.frames?.refreshPeriodNanos?.times(3)?.div(2))
            // The baseline moves only when new frames came, so a stale sample keeps the old start
            // point.
            fresh.lastOrNull()?.let { lastPresent = it }
            val ticks = HostTelemetryParsers.parseCpuTicks(fs.read("/proc/stat"))
            val load = lastTicks?.let { before ->
                val total = (ticks ?: return@let null).total - before.total
                // Load is 100 minus the idle share of elapsed ticks: a total delta of 1000 with an
                // idle delta of 250 gives 75. An unreadable /proc/stat gives null and clears the
                // baseline for the next sample too.
                if (total <= 0L) null else (100L - 100L * (ticks.idle - before.idle) / total).toInt().coerceIn(0, 100)
            }
            lastTicks = ticks
            // sequence is pre-incremented, so the openSession baseline sample is 1 and the first
            // sample a client sees is 2. framesStale is true only when the source returned frames
            // but none were new.
            return HostAutoTelemetry(
                sequence = ++sequence,
                timestampNanos = clock.nanoTime(),
                framesPerSecond = metrics?.first,
                p95FrameTimeMillis = metrics?.second,
                slowFrameRatio = metrics?.third,
                framesStale = raw.frames != null && fresh.isEmpty(),
                cpuLoadPercent = load,
                gpuBusyPercent = gpuDevice?.let {
                    HostTelemetryParsers.gpuBusyPercent(
                        HostTelemetryParsers.parseGpuBusy(fs.read("$it/gpu_busy_percentage"), fs.read("$it/gpubusy")),
                    )
                },
                message = raw.message,
            )
        }
    }

    // The first sample only sets the baselines the next one measures from.
    private fun openSession(packageName: String?, targetFps: Int, heartbeatTimeoutMs: Long, checkpoint: HostHardwareCheckpoint?) =
        Session(UUID.randomUUID().toString(), packageName, targetFps, heartbeatTimeoutMs * 1_000_000L, checkpoint)
            .also { it.sample(); it.touch() }

    @Synchronized
    fun startTelemetry(request: TelemetrySessionRequest): HostTelemetrySessionSnapshot {
        // A null package passes the check, because the validity test then yields null, which is
        // not false.
        require(request.heartbeatTimeoutMs > 0L && request.packageName?.let(HostTelemetryParsers::isValidPackageName) != false) {
            "invalid telemetry session request"
        }
        if (auto != null) {
            // The refusal carries no session id, so the client gets no handle.
            return HostTelemetrySessionSnapshot(null, hostEpoch, HostTelemetrySessionStatus.UNAVAILABLE, request.targetFps, message = "Auto Tune owns telemetry")
        }
        // Any running telemetry session ends as STOPPED before a new one starts. If the source
        // then fails to begin, that old session is already gone.
        telemetry?.let { endTelemetry(it, HostTelemetrySessionStatus.STOPPED) }
        request.packageName?.let { packageName ->
            source.begin(packageName, request.targetFps).onFailure {
                return HostTelemetrySessionSnapshot(null, hostEpoch, HostTelemetrySessionStatus.UNAVAILABLE, request.targetFps, message = it.message)
            }
        }
        val session = openSession(request.packageName, request.targetFps, request.heartbeatTimeoutMs, null)
        telemetry = session
        return telemetrySnapshot(session, HostTelemetrySessionStatus.ACTIVE)
    }

    /** Reading is the telemetry session's heartbeat. */
    @Synchronized
    fun readTelemetry(handle: HostTelemetrySessionHandle): HostTelemetrySessionSnapshot {
        // Both the id and this host's epoch must match. Anything else is answered from the ended
        // map or as STALE.
        val session = telemetry?.takeIf { handle.hostEpoch == hostEpoch && it.id == handle.sessionId } ?: return endedTelemetry(handle)
        // Touching before sampling means every reading extends the deadline.
        session.touch()
        return telemetrySnapshot(session, HostTelemetrySessionStatus.ACTIVE, session.sample())
    }

    @Synchronized
    fun stopTelemetry(handle: HostTelemetrySessionHandle): HostTelemetrySessionSnapshot {
        // Stopping an ended session ends nothing and returns its stored final snapshot.
        val session = telemetry?.takeIf { handle.hostEpoch == hostEpoch && it.id == handle.sessionId } ?: return endedTelemetry(handle)
        return endTelemetry(session, HostTelemetrySessionStatus.STOPPED)
    }

    /** Ends any earlier Auto Tune session, checkpoints the ceilings and applies the baseline. */
    @Synchronized
    fun startAuto(request: AutoSessionRequest): HostAutoSessionSnapshot {
        require(HostTelemetryParsers.isValidPackageName(request.packageName) && request.targetFps > 0 && request.heartbeatTimeoutMs > 0L) {
            "invalid Auto Tune session request"
        }
        // The earlier session ends first, so its restore runs before the new checkpoint and the
        // new checkpoint sees the restored values.
        auto?.let { endAuto(it, HostTelemetrySessionStatus.STOPPED) }
        telemetry?.let { endTelemetry(it, HostTelemetrySessionStatus.STALE) }
        // On failure nothing is checkpointed or applied, and the reply includes the source's
        // capabilities.
        source.begin(request.packageName, request.targetFps).onFailure {
            return HostAutoSessionSnapshot(null, hostEpoch, HostTelemetrySessionStatus.UNAVAILABLE, request.packageName, request.targetFps, source.capabilities(), message = it.message)
        }
        val checkpoint = try {
            // The checkpoint is taken before the baseline is applied, so ending the session
            // restores the pre-baseline ceilings. applyProfile takes this same monitor again,
            // which Java monitors allow.
            engine.checkpoint(capabilities).also { request.baseline?.let(applyProfile) }
        } catch (error: Exception) {
            // The source is ended here, so a failed checkpoint or baseline does not leave it begun
            // without a session.
            source.end()
            throw error
        }
        val session = openSession(request.packageName, request.targetFps, request.heartbeatTimeoutMs, checkpoint)
        // auto is set only after the checkpoint and baseline succeeded.
        auto = session
        return autoSnapshot(session, HostTelemetrySessionStatus.ACTIVE)
    }

    /**
     * A heartbeat extends the deadline without sampling.
     */
    @Synchronized
    fun heartbeatAuto(handle: HostAutoSessionHandle): HostAutoSessionSnapshot =
        currentAuto(handle)?.let { it.touch(); autoSnapshot(it, HostTelemetrySessionStatus.ACTIVE) } ?: endedAuto(handle)

    /** Writes the ceilings of one Auto Tune step; a step also counts as a heartbeat. */
    @Synchronized
    fun applyAutoStep(handle: HostAutoSessionHandle, request: ApplyRequest): HostAutoSessionSnapshot {
        // A stale handle is answered before the maximumsOnly check.
        val session = currentAuto(handle) ?: return endedAuto(handle)
        require(request.maximumsOnly) { "Auto Tune steps change ceilings only" }
        // The deadline is extended before the write, so it moves even if the apply throws.
        session.touch()
        // This calls the dispatcher directly, skipping governor and minimum handling. It still
        // runs under this monitor, the same lock applyProfile holds.
        HostProfileApplyDispatcher.applyOrThrow(engine, capabilities, request)
        return autoSnapshot(session, HostTelemetrySessionStatus.ACTIVE)
    }

    @Synchronized
    fun readAutoTelemetry(handle: HostAutoSessionHandle): HostAutoSessionSnapshot =
        currentAuto(handle)?.let { it.touch(); autoSnapshot(it, HostTelemetrySessionStatus.ACTIVE, it.sample()) } ?: endedAuto(handle)

    /** Without a handle, stops whatever Auto Tune session runs. */
    @Synchronized
    fun stopAuto(handle: HostAutoSessionHandle?): HostAutoSessionSnapshot {
        // With a handle, only the matching session ends. Otherwise the stored ending, or STALE, is
        // returned.
        if (handle != null) return currentAuto(handle)?.let { endAuto(it, HostTelemetrySessionStatus.STOPPED) } ?: endedAuto(handle)
        // When no session is running, a STOPPED snapshot with no id and targetFps 0 is returned.
        return auto?.let { endAuto(it, HostTelemetrySessionStatus.STOPPED) }
            ?: HostAutoSessionSnapshot(null, hostEpoch, HostTelemetrySessionStatus.STOPPED, null, 0)
    }

    override fun close() {
        synchronized(this) {
            telemetry?.let { endTelemetry(it, HostTelemetrySessionStatus.STOPPED) }
            auto?.let { endAuto(it, HostTelemetrySessionStatus.STOPPED) }
        }
        // The deadline task is closed after the monitor is released.
        expiry.close()
    }

    // Runs under this monitor, from the deadline task.
    private fun expire() {
        val now = clock.nanoTime()
        telemetry?.takeIf { it.deadline <= now }?.let { endTelemetry(it, HostTelemetrySessionStatus.EXPIRED) }
        // An expired Auto Tune session still restores its checkpoint through endAuto.
        auto?.takeIf { it.deadline <= now }?.let { endAuto(it, HostTelemetrySessionStatus.EXPIRED) }
        // A heartbeat only moves a deadline later, so the task fires early and schedules again.
        listOfNotNull(telemetry, auto).minOfOrNull { it.deadline }?.let(expiry::scheduleAt)
    }

    private fun currentAuto(handle: HostAutoSessionHandle) =
        auto?.takeIf { handle.hostEpoch == hostEpoch && it.id == handle.sessionId }

    private fun endTelemetry(session: Session, status: HostTelemetrySessionStatus): HostTelemetrySessionSnapshot {
        // The field is cleared first, so the session is gone even if source.end throws.
        telemetry = null
        // Only sessions opened with a package began the source.
        if (session.packageName != null) source.end()
        return telemetrySnapshot(session, status).also { ended[session.id] = it }
    }

    private fun endAuto(session: Session, status: HostTelemetrySessionStatus): HostAutoSessionSnapshot {
        auto = null
        source.end()
        // Every auto session gets a checkpoint in startAuto. restore gathers failures per domain
        // instead of throwing.
        val restore = engine.restore(requireNotNull(session.checkpoint))
        // Restore failures are joined with "; " into the message, which is null when there were
        // none.
        return autoSnapshot(session, status, restoreComplete = restore.complete, message = restore.failures.joinToString("; ").ifEmpty { null })
            .also { ended[session.id] = it }
    }

    /**
     * A stored snapshot is returned only when the handle's epoch is this host's. Otherwise the
     * result is STALE with targetFps 0.
     */
    private fun endedTelemetry(handle: HostTelemetrySessionHandle) =
        (ended[handle.sessionId] as? HostTelemetrySessionSnapshot)?.takeIf { handle.hostEpoch == hostEpoch }
            ?: HostTelemetrySessionSnapshot(handle.sessionId, handle.hostEpoch, HostTelemetrySessionStatus.STALE, 0, message = "unknown telemetry session")

    private fun endedAuto(handle: HostAutoSessionHandle) =
        (ended[handle.sessionId] as? HostAutoSessionSnapshot)?.takeIf { handle.hostEpoch == hostEpoch }
            ?: HostAutoSessionSnapshot(handle.sessionId, handle.hostEpoch, HostTelemetrySessionStatus.STALE, null, 0, message = "unknown Auto Tune session")

    private fun telemetrySnapshot(session: Session, status: HostTelemetrySessionStatus, sample: HostAutoTelemetry? = null) =
        HostTelemetrySessionSnapshot(session.id, hostEpoch, status, session.targetFps, sample)

    private fun autoSnapshot(
        session: Session,
        status: HostTelemetrySessionStatus,
        sample: HostAutoTelemetry? = null,
        restoreComplete: Boolean = true,
        message: String? = null,
    ) = HostAutoSessionSnapshot(session.id, hostEpoch, status, session.packageName, session.targetFps, source.capabilities(), sample, restoreComplete, message)
}
