/*
 * Logs the error that ended the HUD settings observer and hides the HUD if it is showing.
 */
package com.torvovik.clustertune.overlay

import android.util.Log

internal fun OverlayHostService.logHudSettingsObserverStopped(e: Throwable) {
    Log.e("OverlayHostService", "HUD settings observer stopped", e)
    if (windowController.isPerformanceHudShowing) hidePerformanceHud()
}
