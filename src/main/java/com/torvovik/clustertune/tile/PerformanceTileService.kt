/*
 * Drives the Quick Settings tile. While the system has the tile listening, it combines the
 * effective profile, the stored profiles, the last applied display profile id and the auto tune
 * runtime state into one tile state, and redraws the label and the active flag on every change. A
 * tap reads the tile interaction setting, resolves it against the overlay permission into a
 * TileTapAction, and runs that action. The companion keeps the listening instance so that
 * QuickSettingsTileRefresher can restart its collection from outside.
 */
package com.torvovik.clustertune.tile

import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.R
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntimeState
import com.torvovik.clustertune.model.EffectiveProfileSource
import com.torvovik.clustertune.model.EffectiveProfileState
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.TileInteractionBehavior
import com.torvovik.clustertune.overlay.OverlayHostService
import com.torvovik.clustertune.overlay.OverlayPermission
import com.torvovik.clustertune.quicktuner.PerformanceQuickTunerApplyRepository
import com.torvovik.clustertune.quicktuner.QuickTunerApplyHandler
import com.torvovik.clustertune.ui.CompactOverlayMode
import com.torvovik.clustertune.ui.SingleToast
import com.torvovik.clustertune.ui.profilesForCompactPicker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The Quick Settings tile: while it listens it shows the profile in effect, and a tap does what
 * the tile interaction setting asks.
 */
class PerformanceTileService : TileService() {
    /**
     * SupervisorJob keeps one failing launch, such as a click, from cancelling the state
     * collection. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The Lazy is kept apart so onDestroy can close the container only if something created it,
     * and never builds one just to close it.
     */
    private val containerLazy = lazy { AppContainer(this) }
    private val container by containerLazy
    /**
     * The current state collection. refresh cancels the old job first, so at most one job writes
     * to the tile.
     */
    private var listening: Job? = null

    override fun onStartListening() {
        // Publish this instance before refresh so refreshActiveTile can reach it.
        active = this
        refresh()
    }

    override fun onStopListening() {
        // Clear the reference only if no newer instance has replaced it.
        if (active === this) active = null
        listening?.cancel()
        listening = null
    }

    override fun onDestroy() {
        // Stops the collection and the registration even if the system never called
        // onStopListening.
        onStopListening()
        scope.cancel()
        if (containerLazy.isInitialized()) container.close()
        super.onDestroy()
    }

    private fun refresh() {
        listening?.cancel()
        val storage = container.profileStorage
        listening = scope.launch {
            // Emits once all four flows have a value, then on any change, passing them to
            // resolveEffectiveTileState in this order.
            combine(
                storage.effectiveProfileState,
                storage.profiles,
                storage.lastAppliedDisplayProfileId,
                AdaptiveTuneRuntime.state,
                ::resolveEffectiveTileState,
            ).catch {
                // An upstream failure ends the flow after this null, so the tile shows the
                // unavailable label and stays inactive until the next refresh.
                Log.w(TAG, "Tile state unreadable", it)
                emit(null)
            }.collect(::showState)
        }
    }

    private fun showState(state: EffectiveProfileState?) {
        // The tile can be null when the system has no tile bound; then there is nothing to draw.
        val tile = qsTile ?: return
        tile.label = state?.name ?: getString(R.string.tile_state_unavailable)
        // Tile.subtitle exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = getString(R.string.tile_label)
        tile.state = if (isTileProfileActive(state)) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    override fun onClick() {
        scope.launch {
            // Reads the current setting once per tap instead of observing it.
            val behavior = container.settingsStorage.settings.first().tileInteractionBehavior
            when (resolveTileTapAction(behavior, OverlayPermission.canDrawOverlays(this@PerformanceTileService))) {
                TileTapAction.SHOW_DIALOG -> OverlayHostService.showCompactOverlay(this@PerformanceTileService, CompactOverlayMode.TUNER)
                TileTapAction.SHOW_PROFILE_PICKER ->
                    OverlayHostService.showCompactOverlay(this@PerformanceTileService, CompactOverlayMode.PROFILES)
                TileTapAction.TOGGLE_PERFORMANCE_HUD -> OverlayHostService.togglePerformanceHud(this@PerformanceTileService)
                // If no launch intent is found, the tap does nothing. NEW_TASK is needed because a
                // service starts the activity.
                TileTapAction.OPEN_APP -> packageManager.getLaunchIntentForPackage(packageName)
                    ?.let { startActivityAndCollapse(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                TileTapAction.CYCLE_PROFILES -> cycleProfile()
                TileTapAction.REQUEST_OVERLAY_PERMISSION ->
                    startActivityAndCollapse(OverlayPermission.requestIntent(this@PerformanceTileService))
            }
        }
    }

    /** Applies the picker's profile after the one in effect, from the first after the last. */
    private suspend fun cycleProfile() {
        val state = container.repository.observeState().first()
        // With an empty picker list there is nothing to cycle, so the function returns without
        // applying anything.
        val profiles = profilesForCompactPicker(state.displayProfiles).ifEmpty { return }
        // indexOfFirst gives -1 when the active id is not in the list, so the first profile is
        // chosen. With three profiles and the active one at index 2, (2 + 1) % 3 = 0 wraps to the
        // first.
        val next = profiles[(profiles.indexOfFirst { it.id == state.activeDisplayProfileId } + 1) % profiles.size]
        // The handler applies the profile, shows toasts through SingleToast and asks for a tile
        // redraw afterwards.
        QuickTunerApplyHandler(
            repository = PerformanceQuickTunerApplyRepository(container.repository, trigger = "Quick Settings tile"),
            showToast = { text, duration -> SingleToast.show(this, text, duration) },
            requestTileUpdate = { QuickSettingsTileRefresher.requestUpdate(this) },
        ).applyProfile(state, next)
    }

    companion object {
        private const val TAG = "PerformanceTileService"

        /**
         * Volatile because refreshActiveTile may read this from any thread.
         */
        @Volatile private var active: PerformanceTileService? = null

        /** Shows the profile in effect again on the tile that listens now, if one does. */
        fun refreshActiveTile() {
            val tile = active ?: return
            // Runs refresh on the main thread. The identity check drops the refresh if the tile
            // stopped listening before the post ran.
            Handler(Looper.getMainLooper()).post { if (active === tile) tile.refresh() }
        }
    }
}

/**
 * Picks the state the tile shows, in order: running auto tune, then the stored effective state,
 * then a state built from fallbackId. The default auto tune argument counts as not running.
 */
internal fun resolveEffectiveTileState(
    effective: EffectiveProfileState?,
    storedProfiles: List<PerformanceProfile>,
    fallbackId: String?,
    autoTune: AdaptiveTuneRuntimeState = AdaptiveTuneRuntimeState(),
): EffectiveProfileState? {
    // A running auto tune with target 60 becomes id "auto:60", named "Auto Tune · 60 FPS".
    if (autoTune.active && autoTune.targetFps != null) {
        return EffectiveProfileState(
            id = "auto:${autoTune.targetFps}",
            name = "Auto Tune · ${autoTune.targetFps} FPS",
            source = EffectiveProfileSource.APP,
        )
    }
    // A stored auto tune state while auto tune no longer runs gives null (unavailable) rather than
    // falling back to fallbackId.
    if (effective?.source == EffectiveProfileSource.APP && effective.id.startsWith("auto:")) {
        return null
    }
    if (effective != null) return effective
    // fallbackId is used only when there is no effective state. The two virtual ids map to fixed
    // names.
    return when (fallbackId) {
        "virtual_stock" -> EffectiveProfileState(
            id = fallbackId,
            name = "Stock",
            source = EffectiveProfileSource.STOCK,
        )
        "virtual_manual" -> EffectiveProfileState(
            id = fallbackId,
            name = "Manual",
            source = EffectiveProfileSource.MANUAL,
        )
        null -> null
        else -> {
            // An id with no matching stored profile gives null.
            val profile = storedProfiles.firstOrNull { it.id == fallbackId }
            if (profile != null) {
                EffectiveProfileState(
                    id = profile.id,
                    name = profile.name,
                    source = EffectiveProfileSource.NORMAL,
                )
            } else {
                null
            }
        }
    }
}

/**
 * Only stock, by source or by id, and null read as inactive. Manual, normal and auto tune states
 * all light the tile.
 */
internal fun isTileProfileActive(state: EffectiveProfileState?): Boolean =
    state != null &&
        state.source != EffectiveProfileSource.STOCK &&
        state.id != "virtual_stock"

/**
 * The three behaviours that draw overlays fall back to asking for the overlay permission when it
 * is missing. OPEN_APP and CYCLE_PROFILES need no permission. The exhaustive when makes a new
 * behaviour fail to compile until it is mapped here.
 */
internal fun resolveTileTapAction(
    behavior: TileInteractionBehavior,
    canDrawOverlays: Boolean,
): TileTapAction = when (behavior) {
    TileInteractionBehavior.SHOW_DIALOG -> {
        if (canDrawOverlays) {
            TileTapAction.SHOW_DIALOG
        } else {
            TileTapAction.REQUEST_OVERLAY_PERMISSION
        }
    }
    TileInteractionBehavior.TOGGLE_PERFORMANCE_HUD -> {
        if (canDrawOverlays) {
            TileTapAction.TOGGLE_PERFORMANCE_HUD
        } else {
            TileTapAction.REQUEST_OVERLAY_PERMISSION
        }
    }
    TileInteractionBehavior.SHOW_PROFILE_PICKER -> {
        if (canDrawOverlays) {
            TileTapAction.SHOW_PROFILE_PICKER
        } else {
            TileTapAction.REQUEST_OVERLAY_PERMISSION
        }
    }
    TileInteractionBehavior.OPEN_APP -> TileTapAction.OPEN_APP
    TileInteractionBehavior.CYCLE_PROFILES -> TileTapAction.CYCLE_PROFILES
}
