/*
 * Backs HostMonotonicClock with System.nanoTime, which suits elapsed-time measurement but not
 * wall-clock time.
 */
package com.torvovik.clustertune.root.host

object SystemHostMonotonicClock : HostMonotonicClock {
    override fun nanoTime(): Long = System.nanoTime()
}
