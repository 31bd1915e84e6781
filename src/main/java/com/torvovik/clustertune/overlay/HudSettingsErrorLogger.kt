/*
 * Logs a warning for a settings read IOException and hides the performance HUD if it is showing.
 */
package com.torvovik.clustertune.overlay

import android.util.Log
import java.io.IOException

internal fun OverlayHostService.logHudSettingsUnavailable(e: IOException) {
    Log.w("OverlayHostService", "HUD settings unavailable; closing HUD before retry", e)
    if (windowController.isPerformanceHudShowing) hidePerformanceHud()
}
