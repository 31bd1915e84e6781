/*
 * Refreshes the tile two ways: the tile that listens in this process now re-collects its state,
 * and the system is asked to start listening, which covers the case where no tile listens.
 */
package com.torvovik.clustertune.tile

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService

object QuickSettingsTileRefresher {

    fun requestUpdate(context: Context) {
        val appContext = context.applicationContext
        PerformanceTileService.refreshActiveTile()
        requestListeningState(appContext)
    }

    private fun requestListeningState(context: Context) {
        TileService.requestListeningState(
            context,
            ComponentName(context, PerformanceTileService::class.java),
        )
    }
}
