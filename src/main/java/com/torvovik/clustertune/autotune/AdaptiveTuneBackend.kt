/*
 * Abstracts the backend side of a tuning run, with every call suspending: start yields the session
 * that sample, apply, heartbeat and stop each require, so start comes first.
 */
package com.torvovik.clustertune.autotune

interface AdaptiveTuneBackend {
    suspend fun start(
        packageName: String,
        targetFps: Int,
        generation: Long
    ): AdaptiveTuneBackendSession
    suspend fun sample(
        session: AdaptiveTuneBackendSession,
        afterSequence: Long
    ): Pair<Long?, AdaptiveTuneObservation?>
    suspend fun apply(
        session: AdaptiveTuneBackendSession,
        ceilings: AdaptiveFrequencyCeilings
    )
    suspend fun heartbeat(session: AdaptiveTuneBackendSession)
    suspend fun stop(session: AdaptiveTuneBackendSession)
}
