package com.torvovik.clustertune.model

import kotlinx.serialization.Serializable

/**
 * The user's settings. The defaults are those of a fresh install, so `AppSettings()` also serves
 * as the first frame's value before storage is read.
 */
@Serializable
data class AppSettings(
    /** The configured privileged execution method ("root-shell", "pserver-stdout"), or none. */
    val privilegedExecutionMethodId: String? = null,
    /** Limits shown as a share of each table's highest frequency. */
    val usePercentages: Boolean = false,
    val autoTuneEnabled: Boolean = false,
    val leftEdgeProfilePickerEnabled: Boolean = false,
    val applyLastProfileOnBoot: Boolean = false,
    val sleepProfileEnabled: Boolean = false,
    /** The profile applied while the screen is off. */
    val sleepProfileId: String? = null,
    /** A toast names the profile when the tile or the edge picker switches it. */
    val showProfileNameOnSwitch: Boolean = false,
    /** History entries kept, newest first. */
    val profileSwitchHistoryLimit: Int = 200,
    val tileInteractionBehavior: TileInteractionBehavior = TileInteractionBehavior.CYCLE_PROFILES,
    val colorSource: AppColorSource = AppColorSource.SYSTEM,
    /** ARGB of the chosen preset accent. */
    val accentColor: Int = 0xFF1565C0.toInt(),
    /** ARGB of the custom accent. */
    val customAccentColor: Int = 0xFF1565C0.toInt(),
)
