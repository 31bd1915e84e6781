package com.torvovik.clustertune.root.host

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Runs device commands such as dumpsys, with a time limit and a cap on the output kept. */
internal class ProcessHostCommandRunner(
    private val timeoutMillis: Long = 5_000L,
    private val maxBytes: Int = 1 shl 20,
) : HostCommandRunner {
    override fun run(arguments: List<String>): HostCommandResult {
        val process = ProcessBuilder(arguments).redirectErrorStream(true).start()
        val output = ByteArrayOutputStream()
        var truncated = false
        // Read on its own thread, so a command that keeps its output open still times out.
        val reader = thread(name = "ClusterTune-command") {
            process.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer).takeIf { it >= 0 } ?: break
                    val kept = minOf(count, maxBytes - output.size())
                    if (kept < count) truncated = true
                    output.write(buffer, 0, kept)
                }
            }
        }
        val finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)
        if (!finished) process.destroyForcibly()
        reader.join(1_000L)
        return HostCommandResult(
            exitCode = if (finished) process.exitValue() else -1,
            stdout = output.toString(Charsets.UTF_8.name()),
            timedOut = !finished,
            truncated = truncated,
        )
    }
}
