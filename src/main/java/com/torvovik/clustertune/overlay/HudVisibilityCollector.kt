/*
 * Hides the performance HUD when a false value arrives while it is showing; true values change
 * nothing.
 */
package com.torvovik.clustertune.overlay

import kotlinx.coroutines.flow.FlowCollector

internal class HudVisibilityCollector(
    private val service: OverlayHostService
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (!value && service.windowController.isPerformanceHudShowing) {
            service.hidePerformanceHud()
        }
    }
}
