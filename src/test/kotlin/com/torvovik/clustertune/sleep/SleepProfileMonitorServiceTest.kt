/*
 * Checks that the sleep monitor service, once created, answers a screen-off broadcast by applying
 * the sleep profile chosen in AppSettings and a screen-on broadcast by putting back what was in
 * effect before. The test first makes Balanced the normal profile through the repository and
 * records the stored normal settings. It then sends the two broadcasts and polls the switch
 * history, keeping only SLEEP and WAKE entries, as the sign that each step has finished. Only
 * after that does it read the device maxima, the effective profile state and the sleep restore
 * values.
 */
package com.torvovik.clustertune.sleep

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.apps.maximums
import com.torvovik.clustertune.model.AppSettings
import com.torvovik.clustertune.model.EffectiveProfileSource
import com.torvovik.clustertune.model.HistoryEventType
import com.torvovik.clustertune.overlay.freshContainer
import com.torvovik.clustertune.overlay.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The sleep monitor as the boot receiver starts it, woken by the screen broadcasts, on the stand-in device. */
@RunWith(RobolectricTestRunner::class)
class SleepProfileMonitorServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun screenOffAppliesTheSleepProfileAndScreenOnRestoresWhatWasInEffect() {
        // sleepProfileId names the profile that screen-off applies; it is why the sleep entry
        // below carries "Battery".
        val (device, container) = freshContainer(app, AppSettings(sleepProfileEnabled = true, sleepProfileId = "bundled_standin_battery"))
        val storage = container.profileStorage
        val balanced = listOf("1612800", "2073600", "2112000", "596000000")
        val normal = runBlocking {
            // Empty history and restore values mean the waits below can only be met by this test's
            // own SLEEP and WAKE entries.
            storage.clearSleepRestore()
            storage.clearProfileSwitchHistory()
            val state = container.repository.observeState().first()
            // getOrThrow fails the test here if the apply fails, rather than later at a misleading
            // maxima check.
            container.repository.applyProfile(state.displayProfiles.first { it.name == "Balanced" }, state, "test").getOrThrow()
            storage.normalSettings.first()
        }
        // The service must exist before the broadcasts are sent; the finally block destroys it so
        // it does not outlive the test.
        val service = Robolectric.buildService(SleepProfileMonitorService::class.java).create()
        fun events() = runBlocking { storage.profileSwitchHistory.first() }.filter { it.eventType in setOf(HistoryEventType.SLEEP, HistoryEventType.WAKE) }
        try {
            assertEquals(balanced, device.maximums())
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            // Polls until the first SLEEP or WAKE entry appears, so the maxima below are read only
            // after the sleep apply is done.
            waitFor("the sleep profile") { events().isNotEmpty() }
            assertEquals(listOf("1248000", "1401600", "1267200", "414000000"), device.maximums())
            assertEquals(EffectiveProfileSource.SLEEP, runBlocking { storage.effectiveProfileState.first() }?.source)
            // The sleep profile does not become the normal one.
            assertEquals(normal, runBlocking { storage.normalSettings.first() })

            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
            // Two entries: one for sleep and one for wake.
            waitFor("the wake") { events().size == 2 }
            // The wake entry comes first, so the history lists the newest event first.
            assertEquals(listOf("Restored after sleep" to "Balanced", "Sleep profile applied" to "Battery"), events().map { it.profileName to it.trigger })
            assertEquals(balanced, device.maximums())
            // The restore puts back Balanced's id with the NORMAL source, not the SLEEP source set
            // above.
            assertEquals("bundled_standin_balanced" to EffectiveProfileSource.NORMAL, runBlocking { storage.effectiveProfileState.first() }!!.let { it.id to it.source })
            assertTrue(runBlocking { storage.sleepRestoreValues.first() }.isEmpty())
        } finally {
            service.destroy()
            container.close()
        }
    }
}
