package com.torvovik.clustertune.root.host

/**
 * The message always reports the local protocol version as [ClusterTuneHostService.PROTOCOL].
 */
internal class HostProtocolMismatch(val remoteVersion: Int) :
    IllegalStateException(
        "host protocol mismatch (remote=$remoteVersion, local=${ClusterTuneHostService.PROTOCOL})",
    )
