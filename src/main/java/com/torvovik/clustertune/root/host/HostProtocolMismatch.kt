package com.torvovik.clustertune.root.host

/**
 * The message always reports the local protocol version as 16.
 */
internal class HostProtocolMismatch(val remoteVersion: Int) :
    IllegalStateException(
        "host protocol mismatch (remote=$remoteVersion, local=16)",
    )
