/*
 * Exposes receiver.readAutoSnapshot as a function value that reads a HostAutoSessionSnapshot from
 * a parcel.
 */
package com.torvovik.clustertune.root.host

import android.os.Parcel

internal class StartAutoSessionReader(private val receiver: ClusterTuneHostClient) : (Parcel) -> HostAutoSessionSnapshot {
    override fun invoke(parcel: Parcel): HostAutoSessionSnapshot = receiver.readAutoSnapshot(parcel)
}
