/*
 * Runs whole `clustertune` commands end to end. runCli parses the words and sends the call through
 * StandInCliTransport to the app. It writes to two StringBuilders and returns the exit code. The
 * tests pin down four exit codes: 0 for success, 1 for a revision conflict, 2 for a usage error
 * and 3 when ADB shell access is denied. They also check the text and JSON output, and the
 * frequency nodes of the device tree that installApiDevice sets up. The shell is allowed before
 * each test; deniedShellExitsThree overrides that decision.
 */
package com.torvovik.clustertune.cli

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.api.ADB_LABEL
import com.torvovik.clustertune.api.ADB_PACKAGE
import com.torvovik.clustertune.api.AccessDecision
import com.torvovik.clustertune.api.decide
import com.torvovik.clustertune.api.installApiDevice
import com.torvovik.clustertune.stubs.StandInCliTransport
import com.torvovik.clustertune.stubs.StandInDeviceTree.policy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** `clustertune ARGS` through runCli, `am broadcast`'s stand-in and the real ShellApiReceiver, on the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class ClusterTuneCliTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * installApiDevice gives the device whose nodes the tests read back after each command.
     */
    private val device = installApiDevice(app)

    /**
     * Exit code and both streams in one value, so a single assertEquals compares all three.
     */
    private data class Run(val code: Int, val out: String, val err: String)

    /**
     * Each call gets fresh builders, so output never mixes between commands.
     */
    private fun cli(vararg args: String): Run {
        val out = StringBuilder()
        val err = StringBuilder()
        return Run(runCli(args.toList(), StandInCliTransport(app), out, err), out.toString(), err.toString())
    }

    /**
     * The policy0 maximum as the node holds it, in kHz: a string such as "1248000" for 1248 MHz.
     */
    private fun cpu0Max() = device.read(policy("policy0") + "/scaling_max_freq")

    // The user allowed ADB shell on the first command's prompt.
    @Before
    fun allowShell() = decide(app, ADB_PACKAGE, ADB_LABEL, AccessDecision.ALLOWED)

    @Test
    fun profileApplyThenStateShowsTheProfile() {
        // Battery sets CPU 0's maximum to 1248 MHz, printed in MHz and written as 1248000 kHz.
        val applied = cli("profile", "apply", "battery")
        assertEquals(0, applied.code)
        assertTrue(applied.out, applied.out.startsWith("Applied Battery\n  CPU 0 max 1248 MHz\n"))
        assertEquals("1248000", cpu0Max())
        val state = cli("state").out.lines()
        // State lines are padded columns and are matched as whole lines, so spacing is part of the
        // contract.
        assertTrue(state.toString(), "Profile        Battery" in state && "CPU 0          300 MHz – 1248 MHz   schedutil" in state)
        // The state also tells which profile was applied, and in which mode, here "normal:
        // Battery".
        assertTrue(state.toString(), "Applied by     normal: Battery" in state)
    }

    @Test
    fun tuningSetSnapsToAStepAndReportsTheAdjustment() {
        // Neither 1.5GHz nor gpu.max=600 is a table step: they come out as 1324.8 MHz (1324800 kHz
        // on the node) and 596 MHz, and each adjustment gets its own output line.
        val run = cli("tuning", "set", "cpu0.max=1.5GHz", "gpu.max=600")
        assertEquals(0, run.code)
        assertTrue(run.out, "  cpu0.max=1.5GHz snapped to 1324.8 MHz\n  gpu.max=600 snapped to 596 MHz\n" in run.out)
        assertEquals("1324800", cpu0Max())
        // The tuning view shows an untouched minimum as "stock" and an untouched governor as
        // "default".
        val tuning = cli("tuning").out
        assertTrue(tuning, "CPU 0     min stock · max 1324.8 MHz · gov default" in tuning)
    }

    @Test
    fun staleRevisionExitsOneWithConflictAndTheCurrentOneApplies() {
        // The current revision comes from data.revision of `tuning --json`.
        val revision = Json.parseToJsonElement(cli("tuning", "--json").out).jsonObject["data"]!!.jsonObject["revision"]!!.jsonPrimitive.content
        val before = cpu0Max()
        // A revision that does not match gives exit 1, a conflict message on stderr and no write
        // to the node.
        val stale = cli("profile", "apply", "battery", "--if-revision", "0123456789abcdef")
        assertEquals(1, stale.code)
        assertTrue(stale.err, stale.err.startsWith("clustertune: conflict: "))
        assertEquals(before, cpu0Max())
        // The revision read above matches, so the same apply now succeeds and writes.
        assertEquals(0, cli("profile", "apply", "battery", "--if-revision=$revision").code)
        assertEquals("1248000", cpu0Max())
    }

    @Test
    fun usageErrorExitsTwoAndPrintsJsonUnderJson() {
        // Under --json a usage error still exits 2, but goes to stdout as the API envelope with
        // api_version 1, ok false, an empty data object, and nothing on stderr.
        assertEquals(
            Run(2, """{"api_version":1,"ok":false,"code":"usage_error","message":"profile apply needs a profile name or ID","data":{}}""" + "\n", ""),
            cli("profile", "apply", "--json"),
        )
        // Without --json the message goes to stderr with a help hint and stdout stays empty; the
        // misspelled --jsn is not taken as --json.
        assertEquals(Run(2, "", "clustertune: Unknown option --jsn\nRun clustertune help for usage.\n"), cli("state", "--jsn"))
    }

    @Test
    fun deniedShellExitsThree() {
        // Overwrites the decision stored before the test.
        decide(app, ADB_PACKAGE, ADB_LABEL, AccessDecision.DENIED)
        val run = cli("profile", "apply", "battery")
        assertEquals(3, run.code)
        assertTrue(run.err, run.err.startsWith("clustertune: access_denied: ADB shell is not allowed"))
        // The denied apply leaves the node at the value it had before the command.
        assertEquals("1804800", cpu0Max())
        val json = cli("state", "--json")
        // Read-only commands are denied too; the JSON body carries access_denied along with exit
        // code 3.
        assertEquals(3 to "access_denied", json.code to Json.parseToJsonElement(json.out).jsonObject["code"]!!.jsonPrimitive.content)
    }
}
