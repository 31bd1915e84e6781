/*
 * Serializes a HostAppObservation to a Parcel and back; read must consume fields in write's order:
 * error, count, then five fields per window.
 */
package com.torvovik.clustertune.root.host

import android.os.Parcel

object HostAppObservationWire {
    fun write(parcel: Parcel, observation: HostAppObservation) {
        // Writes up to 512 windows and an error cut to 512 characters, the same limits read
        // enforces.
        require(observation.windows.size <= 512)
        parcel.writeString(observation.error?.take(512))
        parcel.writeInt(observation.windows.size)
        observation.windows.forEach { window ->
            parcel.writeString(window.packageName)
            parcel.writeInt(window.displayId)
            parcel.writeInt(if (window.focused) 1 else 0)
            parcel.writeLong(window.lastActiveTime)
            parcel.writeString(window.basePackageName)
        }
    }

    fun read(parcel: Parcel): HostAppObservation {
        val error = parcel.readString()
        require(error == null || error.length <= 512)
        val count = parcel.readInt()
        // Rejects negative or oversized counts before allocating the list.
        require(count in 0..512) { "invalid app window count" }
        // Any invalid field throws IllegalArgumentException, so a malformed parcel yields no
        // partial observation.
        val windows = List(count) {
            val packageName = requireNotNull(parcel.readString())
            require(HostTelemetryParsers.isValidPackageName(packageName)) { "invalid app package" }
            val displayId = parcel.readInt()
            require(displayId >= 0) { "invalid app display" }
            val focused = parcel.readInt()
            // Focus travels as 1 or 0; any other value is rejected.
            require(focused in 0..1) { "invalid app focus" }
            val lastActiveTime = parcel.readLong()
            // A null base package is allowed and kept as null.
            val basePackageName = parcel.readString()
            require(
                basePackageName == null ||
                    HostTelemetryParsers.isValidPackageName(basePackageName)
            ) { "invalid base package" }
            HostAppWindow(packageName, displayId, focused == 1, lastActiveTime, basePackageName)
        }
        return HostAppObservation(windows, error)
    }
}
