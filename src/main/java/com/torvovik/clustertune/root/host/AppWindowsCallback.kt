/*
 * Receives app window observations pushed over Binder transaction code 1 and passes each decoded
 * HostAppObservation to onObservation. The closed flag, shared with AppWindowsSubscription, stops
 * any further delivery once set. A payload that fails the protocol check or decoding is not thrown
 * back to the sender; it reaches the callback as an observation with an empty list and the error
 * message.
 */
package com.torvovik.clustertune.root.host

import android.os.Binder
import android.os.Parcel
import android.os.Process
import java.util.concurrent.atomic.AtomicBoolean

class AppWindowsCallback(
    private val closed: AtomicBoolean,
    private val onObservation: (HostAppObservation) -> Unit
) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
        if (code == 1) {
            // After close, the call still returns true, and the parcel is not read.
            if (closed.get()) true
            else {
                // Only root or the system may deliver observations
                val caller = Binder.getCallingUid()
                if (caller != 0 && caller != Process.SYSTEM_UID) error("unprivileged app observation")
                data.enforceInterface("com.torvovik.clustertune.root.host.IAppWindowsCallback")
                try {
                    // The payload must begin with the protocol version, or it is rejected.
                    check(data.readInt() == ClusterTuneHostService.PROTOCOL) {
                        "app observation protocol mismatch"
                    }
                    val observation = HostAppObservationWire.read(data)
                    // closed is checked again because close() may run while the payload is being
                    // decoded.
                    if (!closed.get()) onObservation(observation)
                } catch (error: Exception) {
                    // A failure here is delivered as data, so the transaction still returns true.
                    if (!closed.get()) onObservation(
                        HostAppObservation(
                            emptyList(),
                            error.message ?: "Invalid app observation",
                        )
                    )
                }
                true
            }
        } else super.onTransact(code, data, reply, flags)
}
