@file:JvmName("MainKt")

package com.torvovik.clustertune.cli

import androidx.annotation.VisibleForTesting

/** Extracts the quoted `data` of the `Broadcast completed:` line, or null when there is none. */
@VisibleForTesting
internal fun amBroadcastReply(output: String): String? {
    val line = output.lineSequence().firstOrNull { it.startsWith("Broadcast completed:") } ?: return null
    val marker = "data=\""
    val start = line.indexOf(marker)
    if (start < 0) return null
    // The last quote is used, so quotes inside the data survive. For `data="a"b"` the result is
    // `a"b`.
    val end = line.lastIndexOf('"')
    // If the only quote is the marker's own, end is start + 5, which is below start + 6, so the
    // result is null.
    return if (end < start + marker.length) null else line.substring(start + marker.length, end)
}
