package com.torvovik.clustertune.tile

/** Result of tapping the Quick Settings tile, after resolving interaction mode and permission. */
internal enum class TileTapAction {
    SHOW_DIALOG,
    TOGGLE_PERFORMANCE_HUD,
    SHOW_PROFILE_PICKER,
    OPEN_APP,
    CYCLE_PROFILES,
    /**
     * Stands in for any overlay action when overlay permission is missing.
     */
    REQUEST_OVERLAY_PERMISSION,
}
