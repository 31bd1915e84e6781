/*
 * Refreshes performance HUD data once per second until the calling coroutine is cancelled. Each
 * pass publishes the current refresh rate, then reads vendor state on the IO dispatcher.
 */
package com.torvovik.clustertune.overlay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.runPerformanceHudRefresh(
    service: OverlayHostService,
) {
    while (true) {
        service.performanceHudRefreshRateFps.value = service.currentPerformanceHudRefreshRateFps()
        service.performanceHudVendorState.value =
            withContext(Dispatchers.IO) { service.performanceHudVendorReader.read() }
        delay(1000L)
    }
}
