package com.torvovik.clustertune.root.host

/** A low-level mutation of a host file. */
sealed interface HostMutation {
    /**
     * Unlike WritePreferred, a plain Write has no fallback value.
     */
    data class Write(val path: String, val value: String) : HostMutation

    data class WriteName(val path: String, val value: String) : HostMutation

    /** Writes [preferred], with [fallback] as the alternative value. */
    data class WritePreferred(
        val path: String,
        val preferred: String,
        val fallback: String,
    ) : HostMutation

    /** Writes one of [candidates] without reading the value back. */
    data class WriteCandidatesNoReadback(val path: String, val candidates: List<String>) : HostMutation

    /**
     * Mode is an Int, compared as verifySettledHostMaximum compares it.
     */
    data class Chmod(val path: String, val mode: Int) : HostMutation
}
