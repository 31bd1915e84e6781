/*
 * Drives OverlayHostService under Robolectric, starting it with the same actions the tile and the
 * boot receiver use. It then acts through the views of the service's windowController and through
 * Compose nodes in its windows. freshContainer supplies the device and container each test checks,
 * and waitFor polls until its condition holds. The tests check node writes, stored assignments,
 * effective state and history, and HUD telemetry. They also check that the service stops itself
 * once the setting that keeps its window open is turned off. The last test calls the graph
 * accumulator, the graph-source function and the model builder directly.
 */
package com.torvovik.clustertune.overlay

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntimeState
import com.torvovik.clustertune.model.AppSettings
import com.torvovik.clustertune.ui.CompactOverlayMode
import com.torvovik.clustertune.ui.CompactOverlayTestTags
import com.torvovik.clustertune.ui.PerformanceHudTuneMode
import com.torvovik.clustertune.ui.TunerScreenTestTags
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The overlay service as the tile and the boot receiver start it, on the stand-in device. */
@RunWith(RobolectricTestRunner::class)
class OverlayHostServiceTest {
    /**
     * An empty Compose rule, since no activity is launched; the nodes it finds are in the
     * service's windows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun start(action: String, mode: CompactOverlayMode? = null): OverlayHostService {
        // Overlay permission is granted in the shadow settings before the service is created.
        ShadowSettings.setCanDrawOverlays(true)
        // The mode travels as the enum's name; without a mode the extra is null.
        val intent = Intent(action).putExtra(OverlayHostService.EXTRA_MODE, mode?.name)
        // Creates the service, delivers the intent with start ID 1 and returns the running
        // instance.
        return Robolectric.buildService(OverlayHostService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** Opens the picker from the edge handle and picks [profile] once the device was read. */
    private fun pickFromEdgeHandle(service: OverlayHostService, profile: String, appProfile: Boolean = false) {
        waitFor("the handle") { service.windowController.isShowing(OverlayType.EDGE_HANDLE) }
        service.windowController.view(OverlayType.EDGE_HANDLE)!!.performClick()
        // Also waits for the privileged host, so the chip acts on a state already read from the
        // device.
        waitFor("the picker") {
            service.windowController.isShowing(OverlayType.COMPACT_PROFILE_PICKER) && service.viewModel.state.value.isPrivilegedHostAvailable
        }
        if (appProfile) {
            // The switch is turned on before the pick, and the wait below ensures the service has
            // seen it.
            compose.onNodeWithTag(CompactOverlayTestTags.APP_PROFILE_SWITCH).performClick()
            waitFor("the switch") { service.compactAppProfileEnabled.value }
        }
        // Chips are found by a tag built from the profile's name.
        compose.onNodeWithTag(TunerScreenTestTags.profileChip(profile)).performClick()
        // Picking closes the picker.
        waitFor("the picker to close") { !service.windowController.isShowing(OverlayType.COMPACT_PROFILE_PICKER) }
    }

    @Test
    fun edgeHandlePickerAppliesTheProfileClosesAndTheHandleGoesWithItsSetting() {
        // This setting keeps the edge handle shown.
        val (device, container) = freshContainer(app, AppSettings(leftEdgeProfilePickerEnabled = true))
        val service = start(OverlayHostService.ACTION_SHOW_EDGE_HANDLE)
        pickFromEdgeHandle(service, "Battery")
        assertEquals("1248000", device.read(POLICY0_MAX))
        // Applying from the picker also stores the effective profile.
        assertEquals("bundled_standin_battery", runBlocking { container.profileStorage.effectiveProfileState.first()?.id })
        // showProfileNameOnSwitch is off.
        assertEquals(0, ShadowToast.shownToastCount())
        // The handle stays open after the picker closes.
        assertTrue(service.windowController.isShowing(OverlayType.EDGE_HANDLE))
        runBlocking { container.settingsStorage.update { it.copy(leftEdgeProfilePickerEnabled = false) } }
        // Turning the setting off removes the handle, and the service stops itself with no window
        // left.
        waitFor("the handle to go and the service to stop") { shadowOf(service).isStoppedBySelf }
        assertTrue(service.windowController.isIdle)
    }

    @Test
    fun withAppProfileOnThePickerAssignsTheProfileToTheForegroundAppInsteadOfApplyingIt() {
        // GAME is passed as the foreground app.
        val (device, container) = freshContainer(app, AppSettings(leftEdgeProfilePickerEnabled = true), GAME)
        val service = start(OverlayHostService.ACTION_SHOW_EDGE_HANDLE)
        val stock = device.read(POLICY0_MAX)
        pickFromEdgeHandle(service, "Balanced", appProfile = true)
        val assignments = runBlocking { container.profileStorage.appProfileAssignments.first() }
        // The pick is stored as an assignment for the foreground package with the chosen profile's
        // ID.
        assertEquals(listOf(GAME to "bundled_standin_balanced"), assignments.map { it.packageName to it.profileId })
        // The device keeps its maximum, and no effective profile is stored.
        assertEquals(stock, device.read(POLICY0_MAX))
        assertEquals(null, runBlocking { container.profileStorage.effectiveProfileState.first() })
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    fun quickTunerAppliesTheEditedMaximumOnALandscapeScreen() {
        val (device, container) = freshContainer(app, AppSettings())
        val service = start(OverlayHostService.ACTION_SHOW_COMPACT_OVERLAY, CompactOverlayMode.TUNER)
        // Sliders are the nodes that accept SetProgress.
        fun sliders() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        waitFor("the tuner") { sliders().fetchSemanticsNodes().isNotEmpty() }
        // policy0 (the first card) to its fifth step.
        sliders()[0].performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        compose.onNodeWithText("Apply").performClick()
        // The write is checked on the node before the closing is awaited.
        waitFor("the apply") { device.read(POLICY0_MAX) == "1248000" }
        waitFor("the tuner to close") { !service.windowController.isShowing(OverlayType.COMPACT_PROFILE_PICKER) }
        // A tuner apply is recorded in history under the name "Manual".
        assertEquals("Manual", runBlocking { container.profileStorage.profileSwitchHistory.first() }.first().profileName)
    }

    @Test
    fun hudPublishesTelemetryOfTheForegroundAppsFramesAndClosesWithItsSetting() {
        // With autoTuneEnabled on, the HUD stays open; turning it off below closes it.
        val (device, container) = freshContainer(app, AppSettings(autoTuneEnabled = true), GAME)
        val service = start(OverlayHostService.ACTION_TOGGLE_PERFORMANCE_HUD)
        assertTrue(service.windowController.isPerformanceHudShowing)
        // Each poll renders 12 frames at 60 FPS for GAME and advances the main looper by 200 ms,
        // so sampling gets to run.
        waitFor("a sample with frames", step = {
            device.renderFrames(GAME, 60.0, 12)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }) { service.performanceHudTelemetry.value.sample?.framesPerSecond != null }
        val telemetry = service.performanceHudTelemetry.value
        assertEquals(GAME, telemetry.packageName)
        // 60 FPS, give or take 0.5.
        assertEquals(60.0, telemetry.sample!!.framesPerSecond!!, 0.5)
        val history = service.performanceHudGraphHistory.value
        // Telemetry of the foreground app feeds a graph whose source is not Auto Tune.
        assertEquals(PerformanceHudGraphSource(autoTune = false, packageName = GAME), history.source)
        assertEquals(60.0, history.samples.last().framesPerSecond!!, 0.5)
        // The model is built after the telemetry and first reports waiting.
        waitFor("the model") { service.performanceHudModel.value?.waiting == false }
        assertEquals("60", service.performanceHudModel.value!!.rows.first { it.label == "FPS" }.value)

        runBlocking { container.settingsStorage.update { it.copy(autoTuneEnabled = false) } }
        waitFor("the HUD to close and the service to stop") { shadowOf(service).isStoppedBySelf }
        assertFalse(service.windowController.isPerformanceHudShowing)
        // Once the HUD closes, its telemetry is reset to the default state.
        assertEquals(PerformanceHudTelemetryState(), service.performanceHudTelemetry.value)
    }

    @Test
    fun graphKeepsTheLastSamplesOfOneSourceOnceAndTheModelShowsThem() {
        val game = PerformanceHudGraphSource(autoTune = false, packageName = GAME)
        // Keeps at most three samples.
        val accumulator = PerformanceHudGraphAccumulator(capacity = 3)
        (1..4).forEach { accumulator.record(game, it * 10L, it.toDouble(), it, null) }
        // The same state seen again, or an older one, is not recorded twice.
        accumulator.record(game, 40L, 9.0, 9, null)
        // Timestamps 40 and 30 are not newer than the last, 40, so both are ignored and
        // lastTimestampNanos stays 40.
        val kept = accumulator.record(game, 30L, 9.0, 9, null)
        assertEquals(listOf(1, 2, 3), kept.samples.map { it.index })
        assertEquals(listOf(2.0, 3.0, 4.0), kept.samples.map { it.framesPerSecond })
        assertEquals(40L, kept.lastTimestampNanos)
        // Another source starts again, even at an older timestamp.
        val auto = accumulator.record(game.copy(autoTune = true), 5L, 30.0, null, 50)
        assertEquals(listOf(PerformanceHudGraphSample(0, 30.0, null, 50)), auto.samples)

        // A telemetry session counts only while it samples the foreground app.
        val telemetry = PerformanceHudTelemetryState(sessionId = "s", packageName = GAME)
        // A source is derived only when the telemetry's package is the foreground app.
        assertEquals(game, performanceHudGraphSource(telemetry, GAME))
        assertEquals(null, performanceHudGraphSource(telemetry, "com.example.other"))
        // Empty telemetry with no foreground app gives no source.
        assertEquals(null, performanceHudGraphSource(PerformanceHudTelemetryState(), null))

        // While Auto Tune runs its values show, the frame graph in percent of the refresh rate.
        val running = AdaptiveTuneRuntimeState(active = true, packageName = GAME, targetFps = 45, measuredFps = 43.6, cpuLoadPercent = 30)
        // Auto Tune's runtime state feeds the rows, and the graphs come from the three kept
        // samples.
        val model = buildPerformanceHudUiModel(null, running, GAME, 40, 120, "Battery", null, kept)
        // The measured 43.6 FPS rounds to 44 over the target of 45, CPU load shows as 30%, and the
        // missing value shows as a dash.
        assertEquals(listOf("44 / 45", "30%", "–", "Auto Tune · 45 FPS"), model.rows.map { it.value })
        assertEquals(PerformanceHudTuneMode.AutoTune(GAME, 45, 30..120, 40), model.tuneMode)
        // 2, 3 and 4 FPS as percent of 120 Hz: 1.667, 2.5 and 3.333.
        assertArrayEquals(floatArrayOf(1.667f, 2.5f, 3.333f), model.frameGraph.map { it.percent }.toFloatArray(), 0.001f)
        // The CPU graph takes the kept samples' CPU values of 2, 3 and 4 as percents.
        assertEquals(listOf(2f, 3f, 4f), model.cpuGraph.map { it.percent })
        // Every GPU value was null, so the GPU graph is empty, and the model is no longer waiting.
        assertTrue(model.gpuGraph.isEmpty() && !model.waiting)
    }
}
