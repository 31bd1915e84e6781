package com.torvovik.clustertune.cli

/** What the command line was asked to do. */
internal sealed interface CliCommand {
    /** Print the help text. */
    data object Help : CliCommand

    /**
     * Forward [method] to the API.
     *
     * @param json ask for the raw JSON reply instead of the human-readable summary.
     */
    data class Call(
        val method: String,
        val arg: String? = null,
        val expectedRevision: String? = null,
        val json: Boolean = false,
    ) : CliCommand
}
