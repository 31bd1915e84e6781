/*
 * Stops an auto-tune session and returns its snapshot, either globally when preemption is forced
 * or through the known context's handle, which must be non-null.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.root.host.HostAutoSessionSnapshot

internal suspend fun PerformanceRepository.stopped(
    forceGlobalPreemption: Boolean,
    known: PerformanceRepository.AutoTuneContext?,
): HostAutoSessionSnapshot =
    if (forceGlobalPreemption) {
        hostClient.stopAutoSession().getOrThrow()
    } else {
        hostClient.stopAutoSession(checkNotNull(known).handle).getOrThrow()
    }
