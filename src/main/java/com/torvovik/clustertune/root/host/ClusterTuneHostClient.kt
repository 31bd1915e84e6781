package com.torvovik.clustertune.root.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.DeadObjectException
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import androidx.core.content.ContextCompat
import com.torvovik.clustertune.root.HostLaunchRequest
import com.torvovik.clustertune.root.PrivilegedExecutionMethod
import com.torvovik.clustertune.root.PrivilegedExecutionResolver
import com.torvovik.clustertune.root.host.ClusterTuneHostService.Companion as Host
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The app's side of the host: launches it through the selected execution method when none of that
 * method runs, and talks to it over its binder. Calls block on binder transactions, so callers use
 * a background dispatcher; every call returns its failure as a Result.
 */
class ClusterTuneHostClient(
    private val context: Context,
    private val resolver: PrivilegedExecutionResolver,
) {
    private class Connection(val binder: IBinder, val methodId: String)

    private var connection: Connection? = null
    // The host watches this binder and ends when the app process dies.
    private val token = Binder()

    fun readCapabilities(): Result<HostCapabilities> = call(Host.READ_CAPABILITIES) { HostWire.readCapabilities(it) }

    fun readState(): Result<HostState> = call(Host.READ_STATE, read = ::readStatePayload)

    fun applyProfile(request: ApplyRequest): Result<HostState> =
        call(Host.APPLY_PROFILE, { HostWire.writeRequest(it, request) }, ApplyProfileReader(this))

    fun startTelemetrySession(request: TelemetrySessionRequest): Result<HostTelemetrySessionSnapshot> =
        call(Host.START_TELEMETRY, { HostWire.writeTelemetryRequest(it, request) }, StartTelemetrySessionReader(this))

    /** Reading also keeps the session alive. */
    fun readTelemetrySession(handle: HostTelemetrySessionHandle): Result<HostTelemetrySessionSnapshot> =
        call(Host.READ_TELEMETRY, { it.writeHandle(handle.sessionId, handle.hostEpoch) }, ReadTelemetrySessionReader(this))

    fun stopTelemetrySession(handle: HostTelemetrySessionHandle): Result<HostTelemetrySessionSnapshot> =
        call(Host.STOP_TELEMETRY, { it.writeHandle(handle.sessionId, handle.hostEpoch) }, StopTelemetrySessionReader(this))

    fun startAutoSession(request: AutoSessionRequest): Result<HostAutoSessionSnapshot> =
        call(Host.START_AUTO, { HostWire.writeAutoRequest(it, request) }, StartAutoSessionReader(this))

    fun heartbeatAutoSession(handle: HostAutoSessionHandle): Result<HostAutoSessionSnapshot> =
        call(Host.HEARTBEAT_AUTO, { it.writeHandle(handle.sessionId, handle.hostEpoch) }, HeartbeatAutoSessionReader(this))

    /** Writes one step's ceilings; [request] must be maximums-only. */
    fun applyAutoStep(handle: HostAutoSessionHandle, request: ApplyRequest): Result<HostAutoSessionSnapshot> =
        call(Host.APPLY_AUTO_STEP, {
            it.writeHandle(handle.sessionId, handle.hostEpoch)
            HostWire.writeRequest(it, request)
        }, ApplyAutoStepReader(this))

    fun readAutoTelemetry(handle: HostAutoSessionHandle): Result<HostAutoSessionSnapshot> =
        call(Host.READ_AUTO_TELEMETRY, { it.writeHandle(handle.sessionId, handle.hostEpoch) }, ReadAutoTelemetryReader(this))

    /** Stops the session of [handle], or without a handle whatever Auto Tune session runs. */
    fun stopAutoSession(handle: HostAutoSessionHandle? = null): Result<HostAutoSessionSnapshot> =
        call(Host.STOP_AUTO, {
            it.writeInt(if (handle == null) 0 else 1)
            handle?.let { known -> it.writeHandle(known.sessionId, known.hostEpoch) }
        }, StopAutoSessionReader(this))

    /**
     * Pushes the host's foreground app observations to [onObservation] until closed. A host that
     * dies sends one error observation and ends the subscription, so the caller subscribes again.
     */
    fun subscribeAppWindows(onObservation: (HostAppObservation) -> Unit): Result<HostAppSubscription> = runCatching {
        val target = connection().binder
        val closed = AtomicBoolean(false)
        val recipient = IBinder.DeathRecipient {
            if (!closed.getAndSet(true)) onObservation(HostAppObservation(emptyList(), "privileged host died"))
        }
        target.linkToDeath(recipient, 0)
        AppWindowsSubscription(Any(), closed, this, target, AppWindowsCallback(closed, onObservation), recipient)
            .also { it.refresh().getOrThrow() }
    }

    /** One transaction; a failure status in the reply is thrown as the host's failure. */
    fun <T> transact(target: IBinder, code: Int, write: (Parcel) -> Unit = {}, read: (Parcel) -> T): T {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(Host.DESCRIPTOR)
            write(data)
            check(target.transact(code, data, reply, 0)) { "host does not know request $code" }
            return when (reply.readInt()) {
                Host.STATUS_OK -> read(reply)
                Host.STATUS_APPLY_FAILURE -> throw RemoteHostApplyFailure(
                    phase = HostApplyPhase.entries[reply.readInt()],
                    mutationStarted = reply.readInt() == 1,
                    rollbackComplete = reply.readInt() == 1,
                    indeterminate = reply.readInt() == 1,
                    message = reply.readString() ?: "apply failed",
                )
                Host.STATUS_SESSION_FAILURE -> throw RemoteHostSessionFailure(code, reply.readInt() == 1, reply.readString() ?: "session request failed")
                else -> error(reply.readString() ?: "host request $code failed")
            }
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    fun readStatePayload(parcel: Parcel): HostState = HostWire.readState(parcel)

    fun readAutoSnapshot(parcel: Parcel): HostAutoSessionSnapshot = HostWire.readAutoSnapshot(parcel)

    fun readTelemetrySessionSnapshot(parcel: Parcel): HostTelemetrySessionSnapshot = HostWire.readTelemetrySnapshot(parcel)

    private fun <T> call(code: Int, write: (Parcel) -> Unit = {}, read: (Parcel) -> T): Result<T> = runCatching {
        val current = connection()
        try {
            transact(current.binder, code, write, read)
        } catch (_: DeadObjectException) {
            // A host that died is launched once more; its sessions died with it.
            synchronized(this) { if (connection === current) connection = null }
            transact(connection().binder, code, write, read)
        }
    }

    @Synchronized
    private fun connection(): Connection {
        val selection = resolver.snapshot()
        connection?.let { current ->
            if (selection.matchesHostMethod(current.methodId) && current.binder.isBinderAlive) return current
            // The host of another method gives way, so only one host owns the nodes.
            runCatching { transact(current.binder, Host.CLOSE) {} }
            connection = null
        }
        val method = selection.method ?: error(selection.error ?: "No privileged execution method is available")
        return hello(launch(method), method.id).also { connection = it }
    }

    // The host reports its binder by a broadcast that carries this launch's token.
    private fun launch(method: PrivilegedExecutionMethod): IBinder {
        val launchToken = UUID.randomUUID().toString()
        val binders = LinkedBlockingQueue<IBinder>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getStringExtra(ClusterTuneHost.EXTRA_TOKEN) != launchToken) return
                intent.getBundleExtra(ClusterTuneHost.EXTRA_HOST)?.getBinder(ClusterTuneHost.KEY_BINDER)?.let(binders::offer)
            }
        }
        // Delivered on a thread of its own, so a launch from the main thread cannot block it.
        val thread = HandlerThread("ClusterTune-host-launch").apply { start() }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(ClusterTuneHost.ACTION_HOST_READY),
            null,
            Handler(thread.looper),
            ContextCompat.RECEIVER_EXPORTED,
        )
        try {
            method.launchHost(
                HostLaunchRequest(method.id, context.packageName, context.applicationInfo.sourceDir, Process.myUid(), launchToken),
            ).getOrThrow()
            return binders.poll(15, TimeUnit.SECONDS) ?: error("the privileged host did not report within 15 s")
        } finally {
            context.unregisterReceiver(receiver)
            thread.quitSafely()
        }
    }

    private fun hello(binder: IBinder, methodId: String): Connection =
        transact(binder, Host.HELLO, { it.writeStrongBinder(token) }) { reply ->
            val version = reply.readInt()
            if (version != Host.PROTOCOL) throw HostProtocolMismatch(version)
            val ownerUid = reply.readInt()
            if (ownerUid != Process.myUid()) throw HostIdentityMismatch("host serves uid $ownerUid")
            Connection(binder, reply.readString() ?: methodId)
        }

    private fun Parcel.writeHandle(sessionId: String, hostEpoch: Long) {
        writeString(sessionId)
        writeLong(hostEpoch)
    }
}
