package com.torvovik.clustertune.root

/** A way to start the host with privileges: a root shell, PServer. */
interface PrivilegedExecutionMethod {
    /** The id the settings store ("root-shell", "pserver-stdout"). */
    val id: String

    /** Checks that the method can run commands with privileges now. */
    fun probe(): ExecutionProbeResult

    /** Starts the host and returns once it runs on its own; the host then reports to the app. */
    fun launchHost(request: HostLaunchRequest): Result<Unit>
}
