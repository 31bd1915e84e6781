package com.torvovik.clustertune.data

import com.torvovik.clustertune.root.host.HostAutoSessionHandle
import com.torvovik.clustertune.root.host.HostAutoSessionSnapshot

// Stops the given session, falling back to a plain stop when there is no handle or no snapshot.
internal suspend fun stopAutoSessionSnapshot(
    repository: PerformanceRepository,
    handle: HostAutoSessionHandle?,
): HostAutoSessionSnapshot =
    if (handle != null) {
        // A null snapshot for this handle triggers a second, handle-less stop; a failure from
        // either call is thrown.
        repository.hostClient.stopAutoSession(handle).getOrThrow()
            ?: repository.hostClient.stopAutoSession().getOrThrow()
    } else {
        repository.hostClient.stopAutoSession().getOrThrow()
    }
