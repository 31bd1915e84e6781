/*
 * Adapts RootHostLauncher to PrivilegedExecutionMethod under the id root-shell: the probe passes
 * only when su reports uid 0, and launches pass the request's host launcher command straight
 * through.
 */
package com.torvovik.clustertune.root

class RootShellExecutionMethod(
    private val runner: RootHostLauncher = RootHostLauncher(),
) : PrivilegedExecutionMethod {
    override val id: String = "root-shell"

    override fun probe(): ExecutionProbeResult {
        return runner.probe().fold(
            onSuccess = { output ->
                if (output.trim() == "0") {
                    ExecutionProbeResult(true)
                } else {
                    ExecutionProbeResult(false, "su did not run as root")
                }
            },
            onFailure = { error ->
                ExecutionProbeResult(false, error.message ?: "su probe failed")
            },
        )
    }

    override fun launchHost(request: HostLaunchRequest): Result<Unit> {
        return runner.launchHost(request.hostLauncher())
    }
}
