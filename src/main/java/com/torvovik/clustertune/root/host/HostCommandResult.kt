/*
 * Command outcome: exit code, stdout text, and timeout and truncation flags that default to false.
 */
package com.torvovik.clustertune.root.host

internal data class HostCommandResult(
    val exitCode: Int,
    val stdout: String,
    val timedOut: Boolean = false,
    val truncated: Boolean = false,
)
