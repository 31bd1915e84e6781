// Stands in for the framework's task stack (FrameworkTaskSource): the visible apps are whatever the
// test or run set on the StandInDevice.
package com.torvovik.clustertune.stubs

import com.torvovik.clustertune.root.host.HostAppWindow
import com.torvovik.clustertune.root.host.HostTaskSource
import org.robolectric.shadows.ShadowBinder

internal class StandInTaskSource(
    private val device: StandInDevice,
    val changed: () -> Unit,
) : HostTaskSource {
    override fun start() = device.addSource(this)

    override fun read(ownerUser: Int): List<HostAppWindow> {
        // The host runs as root, so what its thread sends the app comes from uid 0.
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder().setUid(0).build())
        return device.windows
    }

    override fun close() = device.removeSource(this)
}
