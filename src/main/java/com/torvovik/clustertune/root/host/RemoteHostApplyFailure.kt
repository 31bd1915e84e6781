package com.torvovik.clustertune.root.host

/** A failed remote apply with the phase reached and the rollback state. */
class RemoteHostApplyFailure internal constructor(
    val phase: HostApplyPhase,
    val mutationStarted: Boolean,
    val rollbackComplete: Boolean,
    val indeterminate: Boolean,
    message: String,
) : IllegalStateException(message)
