// Stands in for su + app_process (RootShellExecutionMethod): launches the project's own host in
// the app's process on the stand-in device, and hands its binder over by the host's own broadcast.
package com.torvovik.clustertune.stubs

import com.torvovik.clustertune.root.ExecutionProbeResult
import com.torvovik.clustertune.root.HostLaunchRequest
import com.torvovik.clustertune.root.PrivilegedExecutionMethod
import com.torvovik.clustertune.root.host.ClusterTuneHost

internal class StandInExecutionMethod(private val device: StandInDevice) : PrivilegedExecutionMethod {
    override val id: String = StandInDevice.METHOD_ID

    override fun probe() = ExecutionProbeResult(true)

    override fun launchHost(request: HostLaunchRequest): Result<Unit> = runCatching {
        val host = device.startHost(request)
        device.context.sendBroadcast(ClusterTuneHost.readyIntent(request.packageName, request.token, host))
    }
}
