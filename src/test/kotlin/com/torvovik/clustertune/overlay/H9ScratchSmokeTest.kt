package com.torvovik.clustertune.overlay

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.apps.VisibleAppSnapshot
import com.torvovik.clustertune.apps.VisibleAppWindowEvents
import com.torvovik.clustertune.root.host.HostAppWindow
import com.torvovik.clustertune.stubs.StandInDevice
import com.torvovik.clustertune.tile.PerformanceTileService
import com.torvovik.clustertune.ui.TunerScreenTestTags
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class H9ScratchSmokeTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    @Test
    fun edgeHandlePickerApplies() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val device = StandInDevice.install(app)
        ShadowSettings.setCanDrawOverlays(true)
        val container = AppContainer(app)
        runBlocking { container.settingsStorage.update { it.copy(leftEdgeProfilePickerEnabled = true) } }
        VisibleAppWindowEvents::class.java // touch
        val service = Robolectric.buildService(
            OverlayHostService::class.java,
            Intent(app, OverlayHostService::class.java).setAction(OverlayHostService.ACTION_SHOW_EDGE_HANDLE),
        ).create().startCommand(0, 1).get()
        waitFor("handle") { service.windowController.isShowing(OverlayType.EDGE_HANDLE) }
        service.windowController.view(OverlayType.EDGE_HANDLE)!!.performClick()
        waitFor("picker") { service.windowController.isShowing(OverlayType.COMPACT_PROFILE_PICKER) }
        waitFor("state") { service.viewModel.state.value.isPrivilegedHostAvailable }
        println("PROFILES " + service.viewModel.state.value.displayProfiles.map { it.name })
        compose.onNodeWithTag(TunerScreenTestTags.profileChip("Battery")).performClick()
        waitFor("closed") { !service.windowController.isShowing(OverlayType.COMPACT_PROFILE_PICKER) }
        println("CPU0 " + device.read("/sys/devices/system/cpu/cpufreq/policy0/scaling_max_freq"))
        assertEquals("bundled_standin_battery", runBlocking { container.profileStorage.effectiveProfileState.first()?.id })
    }

    @Test
    fun pickerAssigns() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        StandInDevice.install(app)
        ShadowSettings.setCanDrawOverlays(true)
        val container = AppContainer(app)
        VisibleAppWindowEvents.publish(VisibleAppSnapshot(listOf(HostAppWindow("com.example.game", 0, true, 1L))))
        val service = Robolectric.buildService(
            OverlayHostService::class.java,
            Intent(app, OverlayHostService::class.java).setAction(OverlayHostService.ACTION_SHOW_COMPACT_OVERLAY),
        ).create().startCommand(0, 1).get()
        waitFor("picker") { service.windowController.isShowing(OverlayType.COMPACT_PROFILE_PICKER) }
        waitFor("state") { service.viewModel.state.value.isPrivilegedHostAvailable }
        println("FG " + service.compactProfilePickerForeground.value)
        compose.onNodeWithTag(com.torvovik.clustertune.ui.CompactOverlayTestTags.APP_PROFILE_SWITCH).performClick()
        waitFor("switch") { service.compactAppProfileEnabled.value }
        compose.onNodeWithTag(TunerScreenTestTags.profileChip("Balanced")).performClick()
        waitFor("closed") { !service.windowController.isShowing(OverlayType.COMPACT_PROFILE_PICKER) }
        println("ASSIGN " + runBlocking { container.profileStorage.appProfileAssignments.first() })
    }

    @Test
    fun hudPublishesSample() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val device = StandInDevice.install(app)
        ShadowSettings.setCanDrawOverlays(true)
        device.setForeground("com.example.game")
        val service = Robolectric.buildService(
            OverlayHostService::class.java,
            Intent(app, OverlayHostService::class.java).setAction(OverlayHostService.ACTION_TOGGLE_PERFORMANCE_HUD),
        ).create().startCommand(0, 1).get()
        assertTrue(service.windowController.isPerformanceHudShowing)
        var i = 0
        waitFor("sample") {
            if (i++ % 10 == 0) device.renderFrames("com.example.game", 60.0, 30)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            service.performanceHudTelemetry.value.sample != null
        }
        println("TELEMETRY " + service.performanceHudTelemetry.value)
        waitFor("model") { service.performanceHudModel.value?.waiting == false }
        println("MODEL " + service.performanceHudModel.value)
    }

    @Test
    fun tileShowsAndCycles() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        StandInDevice.install(app)
        val container = AppContainer(app)
        val tile = Robolectric.buildService(PerformanceTileService::class.java).create().get()
        tile.onStartListening()
        tile.onClick()
        waitFor("applied") { runBlocking { container.profileStorage.effectiveProfileState.first() } != null }
        waitFor("label") { tile.qsTile.label != "Unavailable" }
        println("TILE " + tile.qsTile.label + " " + tile.qsTile.state)
        ShadowSettings.setCanDrawOverlays(false)
        runBlocking { container.settingsStorage.update { it.copy(tileInteractionBehavior = com.torvovik.clustertune.model.TileInteractionBehavior.SHOW_PROFILE_PICKER) } }
        tile.onClick()
        waitFor("perm") { shadowOf(app).peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
    }
}
