/*
 * Adapts receiver.readTelemetrySessionSnapshot into a (Parcel) -> HostTelemetrySessionSnapshot
 * function for decoding reply parcels.
 */
package com.torvovik.clustertune.root.host

import android.os.Parcel

internal class ReadTelemetrySessionReader(private val receiver: ClusterTuneHostClient) : (Parcel) -> HostTelemetrySessionSnapshot {
    override fun invoke(parcel: Parcel): HostTelemetrySessionSnapshot = receiver.readTelemetrySessionSnapshot(parcel)
}
