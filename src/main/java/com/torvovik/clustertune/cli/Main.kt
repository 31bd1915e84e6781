package com.torvovik.clustertune.cli

import java.io.IOException
import kotlin.system.exitProcess

/**
 * Entry point of the `clustertune` command-line client. Each invocation forwards one call to
 * ClusterTune over `am broadcast`, prints the buffered output and exits with the resulting code.
 */
object Main {
    @Throws(IOException::class, InterruptedException::class)
    @JvmStatic
    fun main(args: Array<String>) {
        // Output is buffered by runCli and printed only after it returns.
        val out = StringBuilder()
        val err = StringBuilder()
        val exitCode = runCli(
            args = args.toList(),
            transport = AmBroadcastTransport(cliPackage(System.getenv())),
            out = out,
            err = err,
        )

        print(out)
        System.err.print(err)
        System.out.flush()
        System.err.flush()
        // Both streams are flushed first so buffered text reaches the shell before the VM stops.
        exitProcess(exitCode)
    }
}
