/*
 * Runs an argument list and returns its result; @Throws exposes the checked exceptions to Java
 * callers.
 */
package com.torvovik.clustertune.root.host

import java.io.IOException

internal interface HostCommandRunner {
    @Throws(IOException::class, InterruptedException::class)
    fun run(arguments: List<String>): HostCommandResult
}
