package com.torvovik.clustertune.tile

/** Result of attempting to add the Quick Settings tile on Android 13+. */
enum class QuickSettingsTileAddResult {
    ADDED,
    ALREADY_ADDED,
    NOT_ADDED,
    /**
     * Set without asking the system: API level too old or no StatusBarManager.
     */
    UNAVAILABLE,
    ERROR,
}
