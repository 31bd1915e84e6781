/*
 * Registers and withdraws an AppWindowsCallback with the host binder, holding subscriptionLock for
 * both steps. close() sets the closed flag it shares with the callback, so observations stop
 * arriving even before the host drops the callback.
 */
package com.torvovik.clustertune.root.host

import android.os.IBinder
import java.util.concurrent.atomic.AtomicBoolean

class AppWindowsSubscription(
    private val subscriptionLock: Any,
    private val closed: AtomicBoolean,
    private val client: ClusterTuneHostClient,
    private val target: IBinder,
    private val callback: AppWindowsCallback,
    private val recipient: IBinder.DeathRecipient
) : HostAppSubscription {
    override fun refresh(): Result<Unit> = synchronized(subscriptionLock) {
        runCatching {
            // After close, refresh returns a failure instead of subscribing again.
            if (closed.get()) error("app observation closed")
            client.transact(target, ClusterTuneHostService.SUBSCRIBE_APPS, write = {
                it.writeStrongBinder(callback)
            }) {}
        }
    }

    override fun close() = synchronized(subscriptionLock) {
        closed.set(true)
        runCatching { target.unlinkToDeath(recipient, 0) }
        // Unsubscribe is sent only while the host is alive, and its failure is swallowed, so close
        // never throws.
        if (target.isBinderAlive) runCatching {
            client.transact(target, ClusterTuneHostService.UNSUBSCRIBE_APPS, write = {
                it.writeStrongBinder(callback)
            }) {}
        }
    }
}
