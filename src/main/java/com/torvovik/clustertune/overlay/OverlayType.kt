package com.torvovik.clustertune.overlay

/** The overlay windows the service shows, at most one of each. */
enum class OverlayType {
    EDGE_HANDLE,
    COMPACT_PROFILE_PICKER,
    PERFORMANCE_HUD,
}
