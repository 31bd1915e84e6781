/*
 * Runner extension that asks the runner's backend to stop the given session.
 */
package com.torvovik.clustertune.autotune

internal suspend fun AdaptiveTuneSessionRunner.stopRestoredSession(
    session: AdaptiveTuneBackendSession,
) {
    backend.stop(session)
}
