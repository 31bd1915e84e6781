/*
 * Exercises the Quick Settings tile service as Robolectric builds it, together with the plain
 * helpers that choose a tap action and a tile state. Two tests go through the service: one checks
 * that taps cycle profiles on the device and raise a toast, and one checks that the picker
 * behaviour starts the overlay service or, without overlay permission, opens the permission
 * screen. The other two tests call resolveTileTapAction, resolveEffectiveTileState and
 * isTileProfileActive directly, one case at a time.
 */
package com.torvovik.clustertune.tile

import android.app.Application
import android.provider.Settings
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntimeState
import com.torvovik.clustertune.model.AppSettings
import com.torvovik.clustertune.model.EffectiveProfileSource
import com.torvovik.clustertune.model.EffectiveProfileState
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileSource
import com.torvovik.clustertune.model.TileInteractionBehavior
import com.torvovik.clustertune.overlay.OverlayHostService
import com.torvovik.clustertune.overlay.POLICY0_MAX
import com.torvovik.clustertune.overlay.freshContainer
import com.torvovik.clustertune.overlay.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The Quick Settings tile as the system binds it, on the stand-in device. */
@RunWith(RobolectricTestRunner::class)
class PerformanceTileServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Calls onStartListening after create, as the system does when the tile becomes visible; the
     * tests then read qsTile.
     */
    private fun listeningTile() =
        Robolectric.buildService(PerformanceTileService::class.java).create().get().also { it.onStartListening() }

    @Test
    fun tileShowsTheAppliedProfileAndATapCyclesToTheNext() {
        val (device, _) = freshContainer(app, AppSettings(showProfileNameOnSwitch = true))
        val tile = listeningTile()
        // A fresh container has no profile in effect, so the label starts as "Unavailable".
        waitFor("the tile") { tile.qsTile.label == "Unavailable" }
        // Nothing is in effect: the first of the picker's profiles, then the one after it.
        tile.onClick()
        // Stock is the first profile in the picker order, and the STATE_INACTIVE check shows that
        // a Stock profile does not count as active.
        waitFor("Stock") { tile.qsTile.label == "Stock" }
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        // Waits for the label and the toast together, because showProfileNameOnSwitch = true makes
        // the switch raise "Applied Battery".
        waitFor("Battery") { tile.qsTile.label == "Battery" && ShadowToast.getTextOfLatestToast() == "Applied Battery" }
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals("1248000", device.read(POLICY0_MAX))
    }

    @Test
    fun anOverlayTapOpensThePickerAndWithoutOverlayPermissionAsksForIt() {
        freshContainer(app, AppSettings(tileInteractionBehavior = TileInteractionBehavior.SHOW_PROFILE_PICKER))
        val tile = listeningTile()
        val shadowApp = shadowOf(app)
        // The overlay permission is set before each tap, so the same tile takes the two branches
        // one after the other.
        ShadowSettings.setCanDrawOverlays(true)
        tile.onClick()
        // peekNextStartedService does not consume the intent; nextStartedService on the next line
        // does, so that intent is not counted again later.
        waitFor("the picker") { shadowApp.peekNextStartedService() != null }
        assertEquals(OverlayHostService.ACTION_SHOW_COMPACT_OVERLAY, shadowApp.nextStartedService.action)
        ShadowSettings.setCanDrawOverlays(false)
        tile.onClick()
        waitFor("the permission request") { shadowApp.peekNextStartedActivity() != null }
        val request = shadowApp.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)
        // The package: URI opens the permission page for this app.
        assertEquals("package:${app.packageName}", request.dataString)
    }

    @Test
    fun tapActionFallsBackToThePermissionOnlyForOverlayBehaviors() {
        val overlays = mapOf(
            TileInteractionBehavior.SHOW_DIALOG to TileTapAction.SHOW_DIALOG,
            TileInteractionBehavior.SHOW_PROFILE_PICKER to TileTapAction.SHOW_PROFILE_PICKER,
            TileInteractionBehavior.TOGGLE_PERFORMANCE_HUD to TileTapAction.TOGGLE_PERFORMANCE_HUD,
        )
        val others = mapOf(
            TileInteractionBehavior.OPEN_APP to TileTapAction.OPEN_APP,
            TileInteractionBehavior.CYCLE_PROFILES to TileTapAction.CYCLE_PROFILES,
        )
        // Requires the two maps to cover every TileInteractionBehavior, so a new behaviour fails
        // here until it is given an expected action.
        assertEquals(TileInteractionBehavior.entries.toSet(), overlays.keys + others.keys)
        overlays.forEach { (behavior, action) ->
            assertEquals(action, resolveTileTapAction(behavior, canDrawOverlays = true))
            assertEquals(TileTapAction.REQUEST_OVERLAY_PERMISSION, resolveTileTapAction(behavior, canDrawOverlays = false))
        }
        others.forEach { (behavior, action) ->
            assertEquals(listOf(action, action), listOf(true, false).map { resolveTileTapAction(behavior, it) })
        }
    }

    @Test
    fun effectiveTileStateFollowsAutoTuneThenTheEffectiveStateThenTheFallback() {
        val battery = PerformanceProfile("battery", "Battery", emptyMap(), ProfileSource.USER)
        val app = EffectiveProfileState("battery", "Battery", EffectiveProfileSource.APP)
        val running = AdaptiveTuneRuntimeState(active = true, packageName = "com.example.game", targetFps = 60)
        // An active run with a target FPS replaces the APP state with an "auto:60" label; the FPS
        // comes from targetFps.
        assertEquals(
            EffectiveProfileState("auto:60", "Auto Tune · 60 FPS", EffectiveProfileSource.APP),
            resolveEffectiveTileState(app, listOf(battery), "battery", running),
        )
        // An Auto Tune state left after its run, or a run without a target, shows nothing of it.
        val leftOver = EffectiveProfileState("auto:60", "Auto Tune · 60 FPS", EffectiveProfileSource.APP)
        // With no runtime state, a leftover auto state gives null; it does not fall back to the
        // selected id "battery".
        assertEquals(null, resolveEffectiveTileState(leftOver, listOf(battery), "battery"))
        // A run with no target leaves the effective state exactly as it was passed in.
        assertEquals(app, resolveEffectiveTileState(app, listOf(battery), "battery", running.copy(targetFps = null)))
        // With no effective state, the selected id decides: the virtual ids give Stock and Manual,
        // a stored profile gives NORMAL, and an unknown or null id gives null.
        assertEquals(
            listOf(
                EffectiveProfileState("virtual_stock", "Stock", EffectiveProfileSource.STOCK),
                EffectiveProfileState("virtual_manual", "Manual", EffectiveProfileSource.MANUAL),
                EffectiveProfileState("battery", "Battery", EffectiveProfileSource.NORMAL),
                null,
                null,
            ),
            listOf("virtual_stock", "virtual_manual", "battery", "deleted", null).map { resolveEffectiveTileState(null, listOf(battery), it) },
        )

        assertFalse(isTileProfileActive(null))
        // The virtual_stock id is inactive even with the APP source, and the STOCK source is
        // inactive even with a bundled id; the APP-sourced Battery state is active.
        assertFalse(isTileProfileActive(EffectiveProfileState("virtual_stock", "Stock", EffectiveProfileSource.APP)))
        assertFalse(isTileProfileActive(EffectiveProfileState("bundled_stock", "Stock", EffectiveProfileSource.STOCK)))
        assertTrue(isTileProfileActive(app))
    }
}
