/*
 * Logs an I/O failure of profile input, then stops Auto Tune under the reconcile mutex so it never
 * interleaves with a reconciliation.
 */
package com.torvovik.clustertune.apps

import android.util.Log
import java.io.IOException
import kotlinx.coroutines.sync.withLock

internal suspend fun AppProfileCoordinator.handleInputUnavailable(error: IOException) {
    Log.w(
        "AppProfileCoordinator",
        "Profile input unavailable; pausing Auto Tune before retry",
        error,
    )
    reconcileMutex.withLock {
        stopAutoTune(
            reason = "Profile input temporarily unavailable",
        )
    }
}
