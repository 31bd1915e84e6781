package com.torvovik.clustertune.api

/** Access level of a client caller. */
sealed interface CallerAccess {
    /** Always trusted without a stored grant. */
    data object Trusted : CallerAccess

    /**
     * Allowed and Denied carry the stored entry; Unknown has only a package name, since nothing is
     * stored.
     */
    data class Allowed(val entry: AppAccessEntry) : CallerAccess

    data class Denied(val entry: AppAccessEntry) : CallerAccess

    /** A caller whose package identity could not be resolved. */
    data object Unidentified : CallerAccess

    /** No grant exists yet for [packageName]. */
    data class Unknown(val packageName: String) : CallerAccess
}
