/*
 * Keeps the latest Activity-resume timestamp for each valid package inside the half-open window
 * [beginTimeMs, endTimeMs), then lists packages newest first, capped at limit.
 */
package com.torvovik.clustertune.root.host

import kotlin.math.max

/** Bounded Activity resume history within a time window. */
internal class RecentAppHistory(
    private val beginTimeMs: Long,
    private val endTimeMs: Long,
    private val limit: Int = 512,
) {
    init {
        require(beginTimeMs >= 0L && endTimeMs >= beginTimeMs)
        require(limit in 0..512)
    }

    private val lastActive = LinkedHashMap<String, Long>()

    fun record(packageName: String?, timestampMs: Long, activityResumed: Boolean) {
        // A timestamp equal to endTimeMs falls outside the window and is dropped.
        if (!activityResumed || timestampMs !in beginTimeMs until endTimeMs) return
        val validPackage = packageName ?: return
        if (!HostTelemetryParsers.isValidPackageName(validPackage)) return
        // Repeated records keep only the later timestamp.
        lastActive[validPackage] = max(
            lastActive[validPackage] ?: Long.MIN_VALUE,
            timestampMs,
        )
    }

    /**
     * Equal timestamps sort by package name ascending, and a limit of 0 returns an empty list.
     */
    fun packages(): List<String> =
        lastActive.entries
            .sortedWith(compareByDescending<Map.Entry<String, Long>> { it.value }.thenBy { it.key })
            .take(limit)
            .map { it.key }
}
