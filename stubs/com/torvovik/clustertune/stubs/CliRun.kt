// Stands in for running `clustertune ARGS...` in `adb shell` on a phone: runs the command line's
// runCli with `am broadcast`'s stand-in against the app under Robolectric on the device stand-in,
// and prints what the command line prints and its exit code. A JUnit class only so that Maven
// starts it under Robolectric; `mvn test` passes it by (its name does not end in Test):
//   mvn -B -q test -Dtest=CliRun -Dsurefire.failIfNoSpecifiedTests=false -Dclustertune.args="state --json"
package com.torvovik.clustertune.stubs

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.api.ADB_LABEL
import com.torvovik.clustertune.api.ADB_PACKAGE
import com.torvovik.clustertune.api.AccessDecision
import com.torvovik.clustertune.api.AppAccessPrompt
import com.torvovik.clustertune.api.ExternalApiRequests
import com.torvovik.clustertune.cli.runCli
import java.io.OutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CliRun {
    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        StandInDevice.install(app)
        // The user's tap on Allow when the first command asks on the device for ADB shell.
        runBlocking { AppAccessPrompt.record(ExternalApiRequests.container(app), ADB_PACKAGE, ADB_LABEL, AccessDecision.ALLOWED) }
        val args = System.getProperty("clustertune.args").orEmpty().split(Regex("\\s+")).filter(String::isNotEmpty)
        val out = StringBuilder()
        val err = StringBuilder()
        // Robolectric traces each broadcast on stderr; the command line's own output is what counts.
        val stderr = System.err
        System.setErr(PrintStream(OutputStream.nullOutputStream()))
        val code = try {
            runCli(args, StandInCliTransport(app), out, err)
        } finally {
            System.setErr(stderr)
        }
        print(out)
        System.err.print(err)
        println("(exit code $code)")
    }
}
