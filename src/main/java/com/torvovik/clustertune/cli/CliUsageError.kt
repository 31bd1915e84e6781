package com.torvovik.clustertune.cli

/** The command line was misused. */
internal class CliUsageError(message: String) : Exception(message)
