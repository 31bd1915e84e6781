/*
 * Test tag strings identifying the overlay frame's scrim and panel nodes.
 */
package com.torvovik.clustertune.ui.designsystem.component

object CtOverlayFrameTestTags {
    const val Scrim = "CtOverlayFrame.scrim"
    const val Panel = "CtOverlayFrame.panel"
}
