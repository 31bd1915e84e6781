package com.torvovik.clustertune.cli

/** Exit codes. */
internal object CliExit {
    const val OK = 0

    /** The API reported an error. */
    const val API_ERROR = 1

    /** The command line was misused. */
    const val USAGE = 2

    /** The caller lacks access to ClusterTune. */
    const val ACCESS = 3

    /**
     * ClusterTune itself could not be reached. UNREACHABLE's value 4 also appears in the launcher
     * script's own exit.
     */
    const val UNREACHABLE = 4
}
