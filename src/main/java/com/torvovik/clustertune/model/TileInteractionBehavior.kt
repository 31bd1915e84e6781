package com.torvovik.clustertune.model

/** What a single tap on the Quick Settings tile does. */
enum class TileInteractionBehavior {
    SHOW_DIALOG,
    TOGGLE_PERFORMANCE_HUD,
    SHOW_PROFILE_PICKER,
    OPEN_APP,
    CYCLE_PROFILES,
}
