/*
 * Keeps binder subscribers updated with the owner user's app windows. The first subscriber starts
 * a task source whose change signal calls changed, which queues samples on a private handler
 * thread. Each sample reads the windows and sends them one-way to every subscriber. Subscribers
 * leave by unsubscribing, by dying or by a failed send, and the last one out closes the source.
 */
package com.torvovik.clustertune.root.host

import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel

import java.util.LinkedHashMap

class HostAppMonitor @JvmOverloads constructor(
    private val ownerUid: Int,
    private val createSource: ((() -> Unit) -> HostTaskSource) = ::FrameworkTaskSource,
) : AutoCloseable {
    private val thread = HandlerThread("ClusterTune-app-detection").apply { start() }
    private val handler = Handler(thread.looper)
    private var source: HostTaskSource? = null
    /**
     * Maps each subscriber to its death recipient so unlinkToDeath gets the same object; insertion
     * order sets delivery order.
     */
    private val callbacks = LinkedHashMap<IBinder, IBinder.DeathRecipient>()
    private var closed = false
    /**
     * Counts consecutive failed reads, capping retries at three; reset on success or when the
     * source stops.
     */
    private var failures = 0
    /**
     * Three distinct runnables let the quick sample and the two settle samples be queued and
     * removed separately.
     */
    private val refresh = Runnable { sample() }
    private val settled = Runnable { sample() }
    private val settledAgain = Runnable { sample() }

    @Synchronized
    fun subscribe(callback: IBinder) {
        check(!closed) { "app monitor closed" }
        // A repeated subscribe only triggers a fresh sample.
        if (callbacks.containsKey(callback)) {
            changed()
            return
        }
        if (source == null) {
            val next = createSource { changed() }
            try {
                next.start()
            } catch (error: Exception) {
                runCatching { next.close() }
                throw error
            }
            source = next
        }
        val recipient = IBinder.DeathRecipient {
            unsubscribe(callback)
        }
        try {
            callback.linkToDeath(recipient, 0)
            callbacks[callback] = recipient
        } catch (error: Exception) {
            // Without this, a source started for this call would keep running with no subscriber.
            if (callbacks.isEmpty()) stopSource()
            throw error
        }
        changed()
    }

    @Synchronized
    fun unsubscribe(callback: IBinder) {
        callbacks.remove(callback)?.let { recipient ->
            runCatching { callback.unlinkToDeath(recipient, 0) }
        }
        if (callbacks.isEmpty()) stopSource()
    }

    @Synchronized
    fun changed() {
        if (closed) return
        // Changes within 50 ms share one quick sample, while the 250 and 750 ms samples restart on
        // each change, so they run after activity settles.
        if (!handler.hasCallbacks(refresh)) handler.postDelayed(refresh, 50L)
        handler.removeCallbacks(settled)
        handler.removeCallbacks(settledAgain)
        handler.postDelayed(settled, 250L)
        handler.postDelayed(settledAgain, 750L)
    }

    private fun sample() {
        val reader = synchronized(this) {
            if (closed || callbacks.isEmpty()) return
            requireNotNull(source)
        }
        val observation = try {
            // ownerUid / 100_000 gives the Android user id; for example, uid 1010123 reads user
            // 10.
            HostAppObservation(reader.read(ownerUid / 100_000))
        } catch (error: Exception) {
            HostAppObservation(emptyList(), error.cause?.message ?: error.message ?: "App detection failed")
        }
        val current = synchronized(this) {
            // Drops the result if the source was stopped or replaced during the read.
            if (closed || source !== reader) return
            if (observation.error == null) {
                failures = 0
            } else if (++failures <= 3 && !handler.hasCallbacks(refresh)) {
                // Backs off 250, 500, then 1000 ms for failures one to three.
                handler.postDelayed(refresh, 250L shl (failures - 1))
            }
            callbacks.keys.toList()
        }
        // Sends outside the lock, using a snapshot of subscribers.
        current.forEach { callback ->
            val data = Parcel.obtain()
            try {
                data.writeInterfaceToken("com.torvovik.clustertune.root.host.IAppWindowsCallback")
                data.writeInt(ClusterTuneHostService.PROTOCOL)
                HostAppObservationWire.write(data, observation)
                // One-way call; a subscriber whose transaction fails is dropped.
                if (!callback.transact(1, data, null, IBinder.FLAG_ONEWAY)) unsubscribe(callback)
            } catch (_: Exception) {
                unsubscribe(callback)
            } finally {
                data.recycle()
            }
        }
    }

    private fun stopSource() {
        handler.removeCallbacksAndMessages(null)
        runCatching { source?.close() }
        source = null
        failures = 0
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        callbacks.forEach { (callback, recipient) ->
            runCatching { callback.unlinkToDeath(recipient, 0) }
        }
        callbacks.clear()
        stopSource()
        thread.quitSafely()
    }
}
