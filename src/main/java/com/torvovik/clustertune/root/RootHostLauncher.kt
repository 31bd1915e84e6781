/*
 * Runs shell commands as root through su and waits for them, either to check for root via id -u or
 * to start a host command. Each command is tried as su -c, then as su 0 sh -c if that form cannot
 * start or exits non-zero. Only stdout reaches the result; stderr becomes the failure message, and
 * every exception, timeouts included, turns into a failed Result.
 */
package com.torvovik.clustertune.root

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

class RootHostLauncher {
    fun probe(): Result<String> {
        return run("id -u").map { it.stdout }
    }

    fun launchHost(command: String): Result<Unit> {
        return run(command).map {}
    }

    private fun run(command: String): Result<ShellCommandResult> = runCatching {
        // A timeout on the first attempt fails the call at once, so the second form is never
        // tried.
        val process = awaitProcess(startRoot(command))
        var stdout = process.inputStream.readStream()
        var stderr = process.errorStream.readStream()
        // A non-zero exit is retried once with the "su 0 sh -c" invocation form.
        if (process.exitValue() != 0) {
            val compatibilityProcess = awaitProcess(ProcessBuilder("su", "0", "sh", "-c", command).start())
            stdout = compatibilityProcess.inputStream.readStream()
            stderr = compatibilityProcess.errorStream.readStream()
            if (compatibilityProcess.exitValue() != 0) error(stderr.ifBlank { "root host launch failed" })
        }
        ShellCommandResult(stdout)
    }

    private fun startRoot(command: String): Process {
        return try {
            ProcessBuilder("su", "-c", command).start()
        } catch (_: IOException) {
            ProcessBuilder("su", "0", "sh", "-c", command).start()
        }
    }

    private fun awaitProcess(process: Process): Process {
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            error("root host launch timed out")
        }
        return process
    }

    private fun InputStream.readStream(): String = bufferedReader().use { it.readText() }
}
