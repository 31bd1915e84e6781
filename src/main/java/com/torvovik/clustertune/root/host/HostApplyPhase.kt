package com.torvovik.clustertune.root.host

/** How far an apply got before it failed. */
enum class HostApplyPhase {
    VALIDATION,
    MUTATION,
    VERIFICATION,
    ROLLBACK,
}
