package com.torvovik.clustertune.model

/** Why a profile is in effect. */
enum class EffectiveProfileSource {
    /** The normal (saved) profile. */
    NORMAL,
    /** An app assignment, including Auto Tune, of the visible apps. */
    APP,
    /** The sleep profile while the screen is off. */
    SLEEP,
    STOCK,
    MANUAL,
}
