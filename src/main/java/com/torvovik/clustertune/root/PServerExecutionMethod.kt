package com.torvovik.clustertune.root

import android.os.IBinder
import android.os.Parcel

/**
 * Starts the host through PServer, the privileged command service some ROMs run: the command goes
 * to its binder and the command's stdout comes back in the reply.
 */
class PServerExecutionMethod : PrivilegedExecutionMethod {
    override val id: String = "pserver-stdout"

    override fun probe(): ExecutionProbeResult = run("id -u").fold(
        onSuccess = { output ->
            if (output.trim() == "0") ExecutionProbeResult(true) else ExecutionProbeResult(false, "PServer did not run as root")
        },
        onFailure = { error -> ExecutionProbeResult(false, error.message ?: "PServer probe failed") },
    )

    override fun launchHost(request: HostLaunchRequest): Result<Unit> = run(request.hostLauncher()).map {}

    private fun run(command: String): Result<String> = runCatching {
        // ServiceManager is hidden from apps, so it is reached through reflection.
        val binder = Class.forName("android.os.ServiceManager")
            .getMethod("getService", String::class.java)
            .invoke(null, "PServerBinder") as IBinder? ?: error("PServer is not running")
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeStringArray(arrayOf(command, "1"))
            check(binder.transact(0, data, reply, 0)) { "PServer refused the command" }
            reply.readException()
            reply.readString().orEmpty()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
