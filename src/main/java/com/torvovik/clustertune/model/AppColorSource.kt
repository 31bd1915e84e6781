package com.torvovik.clustertune.model

/** Where the app's colour scheme comes from. */
enum class AppColorSource {
    /** The system's dynamic colours. */
    SYSTEM,
    /** One of the preset accent colours. */
    ACCENT,
    /** The user's custom accent colour. */
    CUSTOM,
}
