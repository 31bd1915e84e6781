/*
 * Checks the external API's pure rules with fixed inputs: parsing the short key=value syntax, and
 * snapping parsed frequencies to a device's steps in a JSON patch that reports each change. It
 * also checks matching a profile by id, name or word start, and deciding a caller's access from
 * its uids and packages. The last test covers the shared table of pending access requests, with
 * its one-per-app, expiry and eviction limits.
 */
package com.torvovik.clustertune.api

import com.torvovik.clustertune.api.ShortField.GOVERNOR
import com.torvovik.clustertune.api.ShortField.MAX
import com.torvovik.clustertune.api.ShortField.MIN
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiRulesTest {
    /**
     * Returns the message of the IllegalArgumentException that parsing must throw; assertThrows
     * fails the test if nothing is thrown.
     */
    private fun rejected(text: String) = assertThrows(IllegalArgumentException::class.java) { parseShortSettings(text) }.message

    @Test
    fun parseShortSettingsReadsSelectorsUnitsAndResets() {
        // One input covers the syntax. Commas, spaces and an empty ",," entry all separate
        // settings, and names and keywords ignore case. "cpu" without a number means all CPUs, and
        // bare numbers are MHz (600 becomes 600 000 000 Hz). "stock" and "Default" both reset, and
        // each setting keeps its raw text.
        assertEquals(
            listOf(
                ShortSetting(ShortTarget.Cpu(6), MAX, ShortValue.Frequency(2_400_000_000), "2.4GHz"),
                ShortSetting(ShortTarget.Gpu, MAX, ShortValue.Frequency(600_000_000), "600"),
                ShortSetting(ShortTarget.AllCpus, GOVERNOR, ShortValue.Governor("schedutil"), "schedutil"),
                ShortSetting(ShortTarget.Cpu(0), MIN, ShortValue.Reset, "stock"),
                ShortSetting(ShortTarget.Cpu(4), GOVERNOR, ShortValue.Reset, "Default"),
                ShortSetting(ShortTarget.Cpu(7), MAX, ShortValue.Frequency(1_804_800_000), "1804800kHz"),
                ShortSetting(ShortTarget.Gpu, GOVERNOR, ShortValue.Governor("msm-adreno-tz"), "msm-adreno-tz"),
            ),
            parseShortSettings(" cpu6.max=2.4GHz, gpu.max=600 cpu.gov=schedutil,,cpu0.min=stock CPU4.GOVERNOR=Default cpu7.max=1804800kHz gpu.gov=msm-adreno-tz "),
        )
        // The long name "governor" is reported in its short form.
        assertEquals("cpu4.gov", parseShortSettings("cpu4.governor=performance").single().name)
        // 0.5 Hz rounds to 1 Hz and is kept, while 0.4 Hz below is out of range.
        assertEquals(ShortValue.Frequency(1), parseShortSettings("gpu.max=0.5Hz").single().value)
        assertEquals("The GPU has no minimum setting", rejected("gpu.min=300"))
        // Setting one name twice is rejected even when both values agree.
        assertEquals("cpu0.max is set more than once", rejected("cpu0.max=1800 cpu0.max=1800"))
        assertEquals("Frequency out of range: 0.4Hz", rejected("cpu0.max=0.4Hz"))
        assertEquals("Frequency out of range: 101GHz", rejected("cpu0.max=101GHz"))
        assertEquals("Invalid governor \"fast!\"", rejected("cpu0.gov=fast!"))
        assertTrue(rejected("cpu0.max=fast")!!.startsWith("Invalid frequency \"fast\""))
        assertTrue(rejected("cpu0.speed=1")!!.startsWith("Unknown setting \"cpu0.speed=1\""))
        assertTrue(rejected(" , ")!!.startsWith("At least one setting is required"))
        assertFalse(isShortSyntax("  {\"cpu\":[]}"))
        assertTrue(isShortSyntax("cpu0.max=1"))
    }

    @Test
    fun shortSettingsSnapToDeviceStepsAndReportEachAdjustment() {
        val steps = CpuSteps(listOf(300000, 1324800, 1516800), listOf(300000, 1324800, 1516800))
        val cpuSteps = mapOf(0 to steps, 4 to steps, 7 to steps)
        // cpu.max reaches only policy 7, since cpu0.max and cpu4.max name the others.
        // cpu0.min=1000 asks for 1 000 000 kHz and snaps up to 1324800. cpu4.max=9000 lies past
        // the table and takes its top step, 1516800.
        val patch = shortSettingsToJson(
            parseShortSettings("cpu.max=1.4GHz cpu4.max=9000 cpu0.min=1000 cpu4.min=2000 cpu0.max=1516.8 gpu.max=600 gpu.gov=default"),
            cpuSteps,
            gpuSteps = listOf(414000000, 596000000),
            allowReset = true,
        )
        // The governor reset from gpu.gov=default, allowed here, is written as a JSON null.
        val expected = """{"cpu":[{"id":0,"max_khz":1516800,"min_khz":1324800},{"id":4,"max_khz":1516800,"min_khz":1516800},
            {"id":7,"max_khz":1324800}],"gpu":{"max_hz":596000000,"governor":null}}"""
        assertEquals(Json.parseToJsonElement(expected), patch.json)
        // Maximums snap down, minimums up; out of the table they take its end; exact steps are not reported.
        assertEquals(
            listOf(
                ShortAdjustment("cpu0.min", "1000", 1324800, "kHz"),
                ShortAdjustment("cpu4.max", "9000", 1516800, "kHz"),
                ShortAdjustment("cpu4.min", "2000", 1516800, "kHz"),
                ShortAdjustment("cpu7.max", "1.4GHz", 1324800, "kHz"),
                ShortAdjustment("gpu.max", "600", 596000000, "Hz"),
            ),
            patch.adjusted.sortedBy { it.setting },
        )
        // A maximum below the lowest step still takes that step, 300000.
        assertEquals(300000, snapDown(steps.maximums, 1000, 100_000_000))
        assertEquals(
            Json.parseToJsonElement("""[{"setting":"cpu7.max","requested":"1.4GHz","applied_khz":1324800},{"setting":"gpu.max","requested":"600","applied_hz":596000000}]"""),
            adjustmentsJson(patch.adjusted.filter { it.setting == "cpu7.max" || it.setting == "gpu.max" }),
        )
        assertEquals(
            "cpu0.max=stock: assignments only set values; leave a setting out to keep the normal one",
            assertThrows(IllegalArgumentException::class.java) {
                // With allowReset false a reset value is refused, with a message naming the
                // setting.
                shortSettingsToJson(parseShortSettings("cpu0.max=stock"), cpuSteps, null, allowReset = false)
            }.message,
        )
        assertEquals(
            "Unknown CPU policy: 6 (policies: 0, 4, 7)",
            assertThrows(IllegalArgumentException::class.java) {
                shortSettingsToJson(parseShortSettings("cpu6.max=1800"), cpuSteps, null, allowReset = true)
            }.message,
        )
        assertEquals(
            "unsupported",
            assertThrows(ExternalApiFailure::class.java) {
                // With no GPU steps, a GPU setting fails with the API error code "unsupported"
                // rather than an IllegalArgumentException.
                shortSettingsToJson(parseShortSettings("gpu.max=600"), cpuSteps, null, allowReset = true)
            }.errorCode,
        )
    }

    @Test
    fun matchProfileTriesIdThenNameThenWordStart() {
        val profiles = listOf("virtual_stock" to "Stock", "p1" to "Gaming Max", "p2" to "Gaming-Fast", "p3" to "Breakfast", "p4" to "max", "p5" to "a+b")
        // Ids are matched after trimming but with case kept, so " p1 " finds p1 while "P1" below
        // finds nothing. Names ignore case, so "STOCK" finds Stock.
        assertEquals(ProfileMatch.Found("p1"), matchProfile(" p1 ", profiles))
        assertEquals(ProfileMatch.Found("virtual_stock"), matchProfile("STOCK", profiles))
        // An exact name wins over a word inside another name.
        assertEquals(ProfileMatch.Found("p4"), matchProfile("Max", profiles))
        // A word starts after a hyphen as after a space, so "fast" finds Gaming-Fast but not
        // Breakfast.
        assertEquals(ProfileMatch.Found("p2"), matchProfile("fast", profiles))
        // Several word-start matches give Ambiguous, with each candidate's id and name.
        assertEquals(ProfileMatch.Ambiguous(listOf("p1" to "Gaming Max", "p2" to "Gaming-Fast")), matchProfile("gam", profiles))
        // The query is matched as plain text, so "a+" is no pattern and ".*" below matches
        // nothing.
        assertEquals(ProfileMatch.Found("p5"), matchProfile("a+", profiles))
        for (none in listOf("P1", "reak", "", "  ", ".*")) assertEquals(none, ProfileMatch.None, matchProfile(none, profiles))
    }

    @Test
    fun decideAccessTrustsItselfAndRootJudgesShellAsAdbAndPrefersAnAllowedSharedPackage() {
        val denied = AppAccessEntry("a.pkg", "A", AccessDecision.DENIED, 1)
        val allowed = AppAccessEntry("b.pkg", "B", AccessDecision.ALLOWED, 1)
        val shell = AppAccessEntry(ADB_PACKAGE, ADB_LABEL, AccessDecision.DENIED, 1)
        val entries = listOf(denied, allowed, shell)
        // A caller with the same uid as the second argument, or root, is Trusted whatever the
        // entries say.
        assertEquals(CallerAccess.Trusted, decideAccess(10123, 10123, emptyList(), entries))
        assertEquals(CallerAccess.Trusted, decideAccess(ROOT_UID, 10123, emptyList(), entries))
        // The shell uid is judged by the ADB entry alone, so it is Denied though it shares the
        // allowed b.pkg. Without that entry it is Unknown under ADB_PACKAGE.
        assertEquals(CallerAccess.Denied(shell), decideAccess(SHELL_UID, 10123, listOf("b.pkg"), entries))
        assertEquals(CallerAccess.Unknown(ADB_PACKAGE), decideAccess(SHELL_UID, 10123, emptyList(), listOf(allowed)))
        assertEquals(CallerAccess.Unidentified, decideAccess(10200, 10123, emptyList(), entries))
        // Among shared packages, an allowed one wins over a denied one, and a denied one over one
        // never decided, even when it comes later in the list.
        assertEquals(CallerAccess.Allowed(allowed), decideAccess(10200, 10123, listOf("a.pkg", "b.pkg"), entries))
        assertEquals(CallerAccess.Denied(denied), decideAccess(10200, 10123, listOf("c.pkg", "a.pkg"), entries))
        // With no entry for any package the result is Unknown, naming c.pkg here.
        assertEquals(CallerAccess.Unknown("c.pkg"), decideAccess(10200, 10123, listOf("d.pkg", "c.pkg"), entries))
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun accessRequestsKeepOnePerAppExpireAfterAMinuteAndEvictTheOldestPastEight() {
        // The request table is a shared object, so it is emptied before each part.
        AppAccessRequests.clear()
        val first = AppAccessRequests.start("a.pkg", "A", 0) { "id-a" }
        assertTrue(first.isNew)
        // A second start for the same package returns the first request and its shared result, not
        // one under "id-other".
        val again = AppAccessRequests.start("a.pkg", "A", 1_000) { "id-other" }
        assertEquals(false to first.request, again.isNew to again.request)
        assertSame(first.result, again.result)
        // Requests expire 60 000 ms after their first start. The repeat at 1 000 did not extend
        // that, so the lookup at 59 999 finds the request and the one at 60 000 does not.
        assertEquals(first.request, AppAccessRequests.get("id-a", 59_999))
        assertNull(AppAccessRequests.get("id-a", 60_000))
        // An expired request's result completes with null, and the app may then start a new one.
        assertNull(first.result.getCompleted())
        assertTrue(AppAccessRequests.start("a.pkg", "A", 60_000) { "id-a2" }.isNew)

        AppAccessRequests.clear()
        // Nine requests at times 100 to 108 pass the limit of eight. The oldest, p0, is evicted
        // with a null result, while p1 stays.
        val started = (0..8).map { AppAccessRequests.start("p$it", "P$it", 100L + it) { "id-$it" } }
        assertNull(started[0].result.getCompleted())
        assertNull(AppAccessRequests.get("id-0", 200))
        assertEquals(started[1].request, AppAccessRequests.get("id-1", 200))
        // finish returns the request and completes its result with the decision; a second finish
        // for the same id returns null.
        assertEquals(started[8].request, AppAccessRequests.finish("id-8", AccessDecision.ALLOWED))
        assertEquals(AccessDecision.ALLOWED, started[8].result.getCompleted())
        assertNull(AppAccessRequests.finish("id-8", AccessDecision.DENIED))
        AppAccessRequests.clear()
        // clear completes results still pending with null.
        assertNull(started[1].result.getCompleted())
    }
}
