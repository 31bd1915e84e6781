package com.torvovik.clustertune.root.host

/**
 * refresh returns either one observation or the failure wrapped in Result.
 */
interface HostAppSubscription : AutoCloseable {
    fun refresh(): Result<HostAppObservation>
}
