/*
 * Holds the standard output of one finished root shell command.
 */
package com.torvovik.clustertune.root

internal data class ShellCommandResult(val stdout: String)
