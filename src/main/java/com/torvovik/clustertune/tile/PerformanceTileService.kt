package com.torvovik.clustertune.tile

import com.torvovik.clustertune.autotune.AdaptiveTuneRuntimeState
import com.torvovik.clustertune.model.EffectiveProfileSource
import com.torvovik.clustertune.model.EffectiveProfileState
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.TileInteractionBehavior

/**
 * Precedence: a running auto tune, then the effective state, then the fallback id. Returns null
 * when none of them resolves to a profile.
 */
internal fun resolveEffectiveTileState(
    effective: EffectiveProfileState?,
    storedProfiles: List<PerformanceProfile>,
    fallbackId: String?,
    autoTune: AdaptiveTuneRuntimeState = AdaptiveTuneRuntimeState(),
): EffectiveProfileState? {
    // A running auto tune with a target wins over everything. A target of 60 gives id "auto:60"
    // and name "Auto Tune · 60 FPS".
    if (autoTune.active && autoTune.targetFps != null) {
        return EffectiveProfileState(
            id = "auto:${autoTune.targetFps}",
            name = "Auto Tune · ${autoTune.targetFps} FPS",
            source = EffectiveProfileSource.APP,
        )
    }
    // An auto-tune state left over after auto tune stopped gives null rather than showing it or
    // falling back.
    if (effective?.source == EffectiveProfileSource.APP && effective.id.startsWith("auto:")) {
        return null
    }
    if (effective != null) return effective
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
            // A fallback id that matches no stored profile gives null.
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
 * Null counts as inactive. Stock is detected by either its source or its id.
 */
internal fun isTileProfileActive(state: EffectiveProfileState?): Boolean =
    state != null &&
        state.source != EffectiveProfileSource.STOCK &&
        state.id != "virtual_stock"

/**
 * The three overlay actions fall back to a permission request when overlays are not allowed.
 * OPEN_APP and CYCLE_PROFILES never need it.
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
