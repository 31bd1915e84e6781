/*
 * Picks the overlay content; the tile opens TUNER or PROFILES.
 */
package com.torvovik.clustertune.ui

enum class CompactOverlayMode {
    PROFILES,
    TUNER,
    AUTO_TUNE,
}
