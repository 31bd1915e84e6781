/*
 * Runs an action once at a monotonic nanosecond deadline on a single daemon thread, created only
 * when needed, and keeps only the earliest pending deadline. All state is guarded by the
 * caller-supplied monitor. The scheduled run takes that same monitor, so the action executes while
 * holding it. A generation counter makes runs from replaced schedules do nothing. Passing null or
 * calling close cancels the task and shuts the executor down; once closed, every later scheduleAt
 * returns at once.
 */
package com.torvovik.clustertune.root.host

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class HostDeadlineTask @JvmOverloads constructor(
    private val monitor: Any,
    private val action: Runnable,
    private val clock: HostMonotonicClock = SystemHostMonotonicClock,
) : AutoCloseable {
    private var executor: ScheduledThreadPoolExecutor? = null
    private var task: ScheduledFuture<*>? = null
    private var scheduledDeadline: Long? = null
    private var generation = 0L
    private var closed = false

    val isScheduled: Boolean
        get() = synchronized(monitor) { task != null }

    /**
     * A pending deadline at or before the request is kept: with 100 pending, a request for 150
     * returns and a request for 80 reschedules.
     */
    fun scheduleAt(deadlineNanos: Long?) {
        synchronized(monitor) {
            if (closed) return
            if (deadlineNanos == null) {
                cancelAndRelease()
                return
            }
            val current = task
            val currentDeadline = scheduledDeadline
            if (current != null && currentDeadline != null && currentDeadline <= deadlineNanos) {
                return
            }
            current?.cancel(false)
            // Bumping generation makes an already started run of the cancelled task return without
            // acting.
            val currentGeneration = ++generation
            val currentExecutor = executor ?: ScheduledThreadPoolExecutor(
                1,
                { runnable -> Thread(runnable, "ClusterTune-session-deadline").apply { isDaemon = true } },
            ).also {
                // Cancelled tasks leave the queue at once instead of staying until their delay
                // expires.
                it.removeOnCancelPolicy = true
                executor = it
            }
            scheduledDeadline = deadlineNanos
            // The delay is the deadline minus now, clamped to zero, so a deadline already past
            // fires immediately.
            task = currentExecutor.schedule({
                synchronized(monitor) {
                    // A run from a superseded or cancelled schedule does nothing.
                    if (closed || currentGeneration != generation) return@schedule
                    task = null
                    scheduledDeadline = null
                    try {
                        action.run()
                    } finally {
                        // Release the executor unless the action scheduled a new deadline.
                        if (task == null) cancelAndRelease()
                    }
                }
            }, (deadlineNanos - clock.nanoTime()).coerceAtLeast(0L), TimeUnit.NANOSECONDS)
        }
    }

    override fun close() {
        synchronized(monitor) {
            closed = true
            cancelAndRelease()
        }
    }

    /**
     * After shutdown the thread can end; the next scheduleAt builds a fresh executor.
     */
    private fun cancelAndRelease() {
        generation++
        task?.cancel(false)
        task = null
        scheduledDeadline = null
        executor?.shutdown()
        executor = null
    }
}
