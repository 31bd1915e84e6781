/*
 * Undoes a failed auto-tune start while holding the shared apply mutex. It stops the started
 * session, or any global session when no handle exists. It then checks that the returned snapshot
 * shows restoration, drops the matching context and refreshes live values. Any thrown error is
 * caught and returned, so null means the cleanup succeeded.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime
import com.torvovik.clustertune.root.host.HostAutoSessionHandle
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun PerformanceRepository.cleanupFailure(
    startedHandle: Ref.ObjectRef<HostAutoSessionHandle?>,
    generation: Long,
): Throwable? =
    runCatching {
        PerformanceRepository.processApplyMutex.withLock {
            val handle = startedHandle.element
            // Nothing to undo when no session was started and this generation is no longer current.
            if (handle == null && !AdaptiveTuneRuntime.isCurrent(generation)) {
                return@withLock
            }
            // The stop runs on the IO dispatcher while the mutex is still held.
            val snapshot = withContext(Dispatchers.IO) {
                handle?.let {
                    hostClient.stopAutoSession(it).getOrThrow()
                } ?: hostClient.stopAutoSession().getOrThrow()
            }
            handle?.let {
                snapshot.validateAutoTuneRestoration(it.sessionId, it.hostEpoch)
                val context = autoTuneContexts[it.sessionId]
                // The two-argument remove leaves a newer context stored under the same session id
                // untouched.
                if (context?.handle == it) {
                    autoTuneContexts.remove(it.sessionId, context)
                }
            } ?: snapshot.validateGlobalAutoTuneRestoration()
            refreshLiveValues()
        }
    }.exceptionOrNull()
