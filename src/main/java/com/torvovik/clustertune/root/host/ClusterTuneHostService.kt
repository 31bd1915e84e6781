/*
 * Answers each binder call by reading its payload with HostWire, handing the work to the
 * capabilities snapshot, the state reader, applyProfile, the session manager or the app monitor,
 * and writing the result after a leading OK status. Any exception thrown while answering throws
 * away the partial reply and writes a failure status, the extra fields for that kind of failure
 * and a message in its place. Every profile write goes through applyProfile under the session
 * manager's monitor. The session manager also gets applyProfile, so an Auto Tune baseline takes
 * the same governor and minimum path. Once close has run, every later call in the handled range
 * throws DeadObjectException.
 */
package com.torvovik.clustertune.root.host

import android.os.Binder
import android.os.DeadObjectException
import android.os.Parcel
import android.util.Log

/**
 * The host's binder. Every reply begins with a status, and failures travel as data, so the client
 * gets the host's own message and apply phase. [exit] ends the host process once it closed: when
 * the app that greeted it dies, or when the app asks for another host.
 */
class ClusterTuneHostService internal constructor(
    private val fs: HostFilesystem,
    private val ownerUid: Int,
    private val methodId: String,
    private val governors: HostGovernorSettings?,
    private val appMonitor: HostAppMonitor,
    telemetrySource: HostTelemetrySource,
    private val exit: () -> Unit,
) : Binder(), AutoCloseable {
    /**
     * Wall-clock time at construction. Every session handle and snapshot carries it, so a handle
     * from another host run never matches a session here.
     */
    private val hostEpoch = System.currentTimeMillis()
    /**
     * Discovered once per host. Every later capability, state, apply and session call uses this
     * snapshot and does not rescan the device.
     */
    private val capabilities = HostCapabilities.discover(fs)
    private val engine = HostApplyEngine(fs)
    private val minimums = HostMinimumProtection(fs)
    private val sessions = HostSessionManager(fs, capabilities, engine, telemetrySource, hostEpoch, ::applyProfile)

    /**
     * Volatile because close can run on the death-callback thread while binder threads check the
     * flag.
     */
    @Volatile
    private var closed = false

    /** Set once an app said hello; a host nobody greets ends itself. */
    @Volatile
    internal var greeted = false
        private set

    init {
        // Governors that an earlier host left changed go back before anything else runs.
        governors?.runCatching { recoverOrThrow(capabilities) }?.onFailure { Log.w(TAG, "Governor recovery failed", it) }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // One-way calls (null reply) and codes outside 1..21 go to Binder's default handling. A
        // gap code such as 7 is in range, so answer throws "unknown host request 7" and the client
        // gets STATUS_ERROR.
        if (code !in HELLO..UNSUBSCRIBE_APPS || reply == null) return super.onTransact(code, data, reply, flags)
        // A closed host answers like a dead process, so the client launches a new one.
        if (closed) throw DeadObjectException()
        // This runs outside the try, so a descriptor mismatch propagates as the SecurityException
        // from enforceInterface and is not written as a status.
        data.enforceInterface(DESCRIPTOR)
        try {
            // The OK status goes first and the payload follows. If answer throws, the catch below
            // discards both.
            reply.writeInt(STATUS_OK)
            answer(code, data, reply)
        } catch (error: Exception) {
            // Truncating and rewinding the parcel makes the failure status the first int the
            // client reads.
            reply.setDataSize(0)
            reply.setDataPosition(0)
            if (error is HostApplyFailure) {
                // Apply-failure layout: status, phase ordinal, then mutationStarted,
                // rollbackComplete and indeterminate as 0/1 ints, then the message.
                reply.writeInt(STATUS_APPLY_FAILURE)
                reply.writeInt(error.phase.ordinal)
                reply.writeInt(if (error.mutationStarted) 1 else 0)
                reply.writeInt(if (error.rollbackComplete) 1 else 0)
                reply.writeInt(if (error.indeterminate) 1 else 0)
            } else if (code in START_TELEMETRY..STOP_AUTO) {
                // Codes 10..17 are the telemetry and Auto Tune calls. Their non-apply failures get
                // this status and one extra int before the message.
                reply.writeInt(STATUS_SESSION_FAILURE)
                reply.writeInt(0)
            } else {
                reply.writeInt(STATUS_ERROR)
            }
            // An exception without a message sends its simple class name, e.g.
            // "NullPointerException".
            reply.writeString(error.message ?: error.javaClass.simpleName)
        }
        // The call counts as handled even on failure, because the failure travels in the reply.
        return true
    }

    private fun answer(code: Int, data: Parcel, reply: Parcel) {
        when (code) {
            HELLO -> {
                // The host ends with the app that launched it, restoring what its sessions changed.
                data.readStrongBinder()?.linkToDeath({ close(); exit() }, 0)
                // This is set even when no binder came with the call. In that case no death link
                // exists and the host does not end with the app.
                greeted = true
                // HELLO reply after the status: protocol number, the owner's uid, then the method
                // id.
                reply.writeInt(PROTOCOL)
                reply.writeInt(ownerUid)
                reply.writeString(methodId)
            }
            CLOSE -> {
                close()
                exit()
            }
            READ_CAPABILITIES -> HostWire.writeCapabilities(reply, capabilities)
            // State is read from the files on every call, not cached.
            READ_STATE -> HostWire.writeState(reply, HostHardwareStateReader.read(fs, capabilities))
            APPLY_PROFILE -> {
                applyProfile(HostWire.readRequest(data))
                // The state is read back after the apply, so the client sees what the nodes hold
                // now rather than what it asked for.
                HostWire.writeState(reply, HostHardwareStateReader.read(fs, capabilities))
            }
            START_TELEMETRY -> HostWire.writeTelemetrySnapshot(reply, sessions.startTelemetry(HostWire.readTelemetryRequest(data)))
            READ_TELEMETRY -> HostWire.writeTelemetrySnapshot(reply, sessions.readTelemetry(readTelemetryHandle(data)))
            STOP_TELEMETRY -> HostWire.writeTelemetrySnapshot(reply, sessions.stopTelemetry(readTelemetryHandle(data)))
            START_AUTO -> HostWire.writeAutoSnapshot(reply, sessions.startAuto(HostWire.readAutoRequest(data)))
            HEARTBEAT_AUTO -> HostWire.writeAutoSnapshot(reply, sessions.heartbeatAuto(readAutoHandle(data)))
            APPLY_AUTO_STEP -> HostWire.writeAutoSnapshot(reply, sessions.applyAutoStep(readAutoHandle(data), HostWire.readRequest(data)))
            READ_AUTO_TELEMETRY -> HostWire.writeAutoSnapshot(reply, sessions.readAutoTelemetry(readAutoHandle(data)))
            // A leading 0 int means no handle follows, so whatever Auto Tune session is running
            // gets stopped.
            STOP_AUTO -> HostWire.writeAutoSnapshot(reply, sessions.stopAuto(if (data.readInt() == 0) null else readAutoHandle(data)))
            // A missing binder throws IllegalArgumentException. Code 20 is outside 10..17, so the
            // client gets STATUS_ERROR.
            SUBSCRIBE_APPS -> appMonitor.subscribe(requireNotNull(data.readStrongBinder()))
            UNSUBSCRIBE_APPS -> appMonitor.unsubscribe(requireNotNull(data.readStrongBinder()))
            else -> error("unknown host request $code")
        }
    }

    // The sessions' monitor serialises every hardware write of the host.
    private fun applyProfile(request: ApplyRequest): Unit = synchronized(sessions) {
        try {
            // With governor control, the whole apply, including ceilings and minimums, is handed
            // to the governor settings.
            if (governors != null) {
                governors.applyOrThrow(engine, minimums, capabilities, request)
            } else {
                // Without governor control, any requested governor is refused. For example, a
                // gpuGovernor of "performance" fails here and is reported as a VALIDATION failure.
                require(request.cpuGovernors.all { it == null } && request.gpuGovernor == null) { "governor control needs a root host" }
                engine.validateProfileTargets(capabilities, request)
                // maximumsOnly requests skip minimum protection, so remembered minimums are
                // neither reapplied nor forgotten.
                if (request.maximumsOnly) HostProfileApplyDispatcher.applyOrThrow(engine, capabilities, request)
                else minimums.applyOrThrow(engine, capabilities, request)
            }
        } catch (failure: HostApplyFailure) {
            // HostApplyFailure is itself an Exception, so it must be caught first. Otherwise the
            // catch below would relabel it VALIDATION with mutationStarted false and lose the
            // engine's phase and rollback flags.
            throw failure
        } catch (error: Exception) {
            // Anything thrown before a write is a request the host could not take.
            throw HostApplyFailure(HostApplyPhase.VALIDATION, false, true, false, error.message ?: "invalid profile", error)
        }
    }

    /**
     * Handle layout: session id string, then epoch long. A null id throws
     * IllegalArgumentException.
     */
    private fun readTelemetryHandle(data: Parcel) = HostTelemetrySessionHandle(requireNotNull(data.readString()), data.readLong())

    private fun readAutoHandle(data: Parcel) = HostAutoSessionHandle(requireNotNull(data.readString()), data.readLong())

    override fun close() {
        // A second close, e.g. the death callback after CLOSE, does nothing.
        if (closed) return
        closed = true
        // A session cleanup failure is only logged, so the app monitor and governors are still
        // closed.
        runCatching { sessions.close() }.onFailure { Log.w(TAG, "Session cleanup failed", it) }
        appMonitor.close()
        governors?.close()
    }

    internal companion object {
        const val TAG = "ClusterTuneHost"
        const val DESCRIPTOR = "com.torvovik.clustertune.root.host.IClusterTuneHost"
        /**
         * The protocol number sent in the HELLO reply.
         */
        const val PROTOCOL = 16

        /**
         * The status is the first int of every reply from a handled call.
         */
        const val STATUS_OK = 0
        const val STATUS_APPLY_FAILURE = 1
        const val STATUS_SESSION_FAILURE = 2
        const val STATUS_ERROR = 3

        /**
         * Transaction codes. 6..9 and 18..19 are unused and answered as unknown requests.
         */
        const val HELLO = 1
        const val CLOSE = 2
        const val READ_CAPABILITIES = 3
        const val READ_STATE = 4
        const val APPLY_PROFILE = 5
        const val START_TELEMETRY = 10
        const val READ_TELEMETRY = 11
        const val STOP_TELEMETRY = 12
        const val START_AUTO = 13
        const val HEARTBEAT_AUTO = 14
        const val APPLY_AUTO_STEP = 15
        const val READ_AUTO_TELEMETRY = 16
        const val STOP_AUTO = 17
        const val SUBSCRIBE_APPS = 20
        const val UNSUBSCRIBE_APPS = 21
    }
}
