/*
 * Holds a window of presented frame times and an optional refresh period, both in nanoseconds.
 */
package com.torvovik.clustertune.root.host

internal data class HostFrameWindow(val refreshPeriodNanos: Long?, val presentedNanos: List<Long>)
