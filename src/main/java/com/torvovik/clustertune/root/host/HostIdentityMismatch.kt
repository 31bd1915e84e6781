/*
 * An IllegalStateException subtype that reports a host identity mismatch through its message.
 */
package com.torvovik.clustertune.root.host

internal class HostIdentityMismatch(message: String) : IllegalStateException(message)
