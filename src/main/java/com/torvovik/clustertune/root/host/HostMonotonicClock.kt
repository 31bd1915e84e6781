/*
 * Abstracts a monotonic nanosecond time source behind a single method.
 */
package com.torvovik.clustertune.root.host

internal interface HostMonotonicClock {
    fun nanoTime(): Long
}
