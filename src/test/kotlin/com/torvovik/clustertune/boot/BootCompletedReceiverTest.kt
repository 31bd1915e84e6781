/*
 * Sends the boot and package-replaced broadcasts through the application and checks which services
 * the receiver starts and what it records in the switch history. boot clears the recorded service
 * starts, broadcasts, and waits for the sleep monitor's start, which marks the receiver as done.
 * Robolectric only records started services, so the restore service is then created by hand from
 * the intent the receiver started. The device maximums then show the battery normal settings
 * reaching the device.
 */
package com.torvovik.clustertune.boot

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.apps.maximums
import com.torvovik.clustertune.data.StoredNormalSettings
import com.torvovik.clustertune.model.AppSettings
import com.torvovik.clustertune.model.HistoryEventType
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.overlay.freshContainer
import com.torvovik.clustertune.overlay.waitFor
import com.torvovik.clustertune.sleep.SleepProfileMonitorService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The boot broadcast as the system delivers it, on the stand-in device. */
@RunWith(RobolectricTestRunner::class)
class BootCompletedReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun bootRestoresTheSavedProfileOnlyWithItsSettingAndRecordsTheBootAndAnUpdateRestoresNothing() {
        // The sleep profile is enabled, so the receiver starts SleepProfileMonitorService, which
        // boot() waits for.
        val (device, container) = freshContainer(app, AppSettings(sleepProfileEnabled = true))
        val storage = container.profileStorage
        val battery = StoredNormalSettings(mapOf(0 to 1248000, 4 to 1401600, 7 to 1267200), 414000000, ProfileControls(), "bundled_standin_battery")
        fun bootEntries() = runBlocking { storage.profileSwitchHistory.first() }.filter { it.eventType == HistoryEventType.BOOT }
        fun boot(action: String = Intent.ACTION_BOOT_COMPLETED): List<Intent> {
            shadowOf(app).clearStartedServices()
            app.sendBroadcast(Intent(action))
            // The sleep monitor starts after the restore decision, so its start shows the receiver is done.
            val sleep = SleepProfileMonitorService::class.java.name
            waitFor("the receiver's services") { shadowOf(app).allStartedServices.any { it.component?.className == sleep } }
            return shadowOf(app).allStartedServices
        }
        runBlocking { storage.saveNormalSettings(battery); storage.clearProfileSwitchHistory() }

        // With applyLastProfileOnBoot off, the sleep monitor is the only service started, and the
        // boot entry records why nothing was restored.
        assertEquals(listOf(SleepProfileMonitorService::class.java.name), boot().map { it.component!!.className })
        assertEquals(listOf("Device started" to "Profile restoration at boot is disabled."), bootEntries().map { it.profileName to it.trigger })

        runBlocking { container.settingsStorage.update { it.copy(applyLastProfileOnBoot = true) }; storage.clearProfileSwitchHistory() }
        // With the setting on, the restore service is started first, before the sleep monitor.
        val restore = boot().first()
        assertEquals(BootProfileRestoreService::class.java.name, restore.component!!.className)
        val service = Robolectric.buildService(BootProfileRestoreService::class.java, restore).create().startCommand(0, 1)
        try {
            waitFor("the restore") { bootEntries().size == 2 }
            assertEquals(listOf("Saved profile restored" to "Battery", "Device started" to "Restoring the saved normal profile."),
                bootEntries().map { it.profileName to it.trigger })
            assertEquals(listOf("1248000", "1401600", "1267200", "414000000"), device.maximums())
            // The restore service stops itself once it is done. The finally block still destroys
            // it if any wait fails.
            waitFor("the service to stop") { shadowOf(service.get()).isStoppedBySelf }

            // An update restarts the background services but restores nothing.
            assertEquals(listOf(SleepProfileMonitorService::class.java.name), boot(Intent.ACTION_MY_PACKAGE_REPLACED).map { it.component!!.className })
            // The newest history entry is the update's SERVICE entry, with no BOOT entry added for
            // it.
            val updated = runBlocking { storage.profileSwitchHistory.first() }.first()
            assertEquals(listOf(HistoryEventType.SERVICE, "ClusterTune updated"), listOf(updated.eventType, updated.profileName))
        } finally {
            service.destroy()
            container.close()
        }
    }
}
