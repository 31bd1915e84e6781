package com.torvovik.clustertune.root

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RootShellExecutionMethodTest {
    @Test
    fun probeAndLaunchReportAMissingSuAsResults() {
        // A JVM whose PATH holds no su is a phone without root, on any machine.
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-cp",
            System.getProperty("java.class.path"),
            NoSuShell::class.java.name,
        ).redirectErrorStream(true)
            .apply { environment()["PATH"] = Files.createTempDirectory("no-su").toString() }
            .start()
        val output = process.inputStream.bufferedReader().readLines()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertEquals(output.toString(), 0, process.exitValue())
        assertEquals("false", output[0])
        assertTrue(output[1], "su" in output[1])
        assertEquals("true", output[2])
    }
}

/** Runs the root-shell method where su cannot be found and prints what its results say. */
object NoSuShell {
    @JvmStatic
    fun main(args: Array<String>) {
        val method = RootShellExecutionMethod(RootHostLauncher())
        val probe = method.probe()
        println(probe.available)
        println(probe.message)
        println(method.launchHost(HostLaunchRequest(method.id, "com.torvovik.clustertune", "/data/app/base.apk", 10123, "token")).isFailure)
    }
}
