/*
 * Exposes receiver.readStatePayload as a function value that turns a parcel into HostState.
 */
package com.torvovik.clustertune.root.host

import android.os.Parcel

internal class ApplyProfileReader(private val receiver: ClusterTuneHostClient) : (Parcel) -> HostState {
    override fun invoke(parcel: Parcel): HostState = receiver.readStatePayload(parcel)
}
