/*
 * Constant tag strings for two compact overlay controls.
 */
package com.torvovik.clustertune.ui

object CompactOverlayTestTags {
    const val APP_PROFILE_SWITCH = "compact_overlay_app_profile_switch"
    const val AUTO_TUNE_TARGET_SLIDER = "compact_overlay_auto_tune_target_slider"
}
