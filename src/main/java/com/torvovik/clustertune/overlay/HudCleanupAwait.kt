/*
 * Calls stopIfIdle only after the given HUD cleanup job completes.
 */
package com.torvovik.clustertune.overlay

import kotlinx.coroutines.Job

internal suspend fun OverlayHostService.awaitHudCleanup(cleanupJob: Job) {
    cleanupJob.join()
    stopIfIdle()
}
