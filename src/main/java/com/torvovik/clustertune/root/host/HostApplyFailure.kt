package com.torvovik.clustertune.root.host

/**
 * A failed apply on the host side; the client gets it back as [RemoteHostApplyFailure].
 */
internal class HostApplyFailure(
    val phase: HostApplyPhase,
    val mutationStarted: Boolean,
    val rollbackComplete: Boolean,
    val indeterminate: Boolean,
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
