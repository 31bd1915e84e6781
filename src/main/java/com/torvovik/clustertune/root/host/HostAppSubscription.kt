package com.torvovik.clustertune.root.host

/**
 * refresh asks the host for a fresh observation, which arrives through the subscription's
 * callback; a failure comes back wrapped in Result.
 */
interface HostAppSubscription : AutoCloseable {
    fun refresh(): Result<Unit>
}
