/*
 * Asks the system, on Android 13 and up, to add PerformanceTileService to Quick Settings and
 * reports the outcome as a QuickSettingsTileAddResult through onResult. Older versions, or a
 * missing StatusBarManager, report UNAVAILABLE at once. Otherwise the answer comes later on the
 * activity's main executor.
 */
package com.torvovik.clustertune.tile

import android.app.Activity
import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.os.Build
import androidx.annotation.RequiresApi
import com.torvovik.clustertune.R

object QuickSettingsTilePrompt {

    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    fun request(
        activity: Activity,
        onResult: (QuickSettingsTileAddResult) -> Unit,
    ) {
        // The guard keeps requestApi33 from running where StatusBarManager.requestAddTileService
        // does not exist.
        if (!isSupported()) {
            onResult(QuickSettingsTileAddResult.UNAVAILABLE)
            return
        }
        requestApi33(activity, onResult)
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun requestApi33(
        activity: Activity,
        onResult: (QuickSettingsTileAddResult) -> Unit,
    ) {
        // getSystemService can return null, which is reported rather than thrown.
        val statusBarManager = activity.getSystemService(StatusBarManager::class.java)
        if (statusBarManager == null) {
            onResult(QuickSettingsTileAddResult.UNAVAILABLE)
            return
        }
        // The label and icon are what the system prompt shows for the tile.
        statusBarManager.requestAddTileService(
            ComponentName(activity, PerformanceTileService::class.java),
            activity.getString(R.string.tile_label),
            Icon.createWithResource(activity, R.drawable.ic_tile_underclock),
            activity.mainExecutor,
        ) { resultCode ->
            onResult(resultCode.toTileAddResult())
        }
    }

    /**
     * Any code other than the three known ones, including error codes, maps to ERROR.
     */
    private fun Int.toTileAddResult(): QuickSettingsTileAddResult =
        when (this) {
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ->
                QuickSettingsTileAddResult.ADDED
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED ->
                QuickSettingsTileAddResult.ALREADY_ADDED
            StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED ->
                QuickSettingsTileAddResult.NOT_ADDED
            else -> QuickSettingsTileAddResult.ERROR
        }
}
