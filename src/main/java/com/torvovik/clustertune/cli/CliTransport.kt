package com.torvovik.clustertune.cli

import java.io.IOException
import kotlinx.serialization.json.JsonObject

/** Moves one call to ClusterTune, keeping the dispatch logic ([runCli]) apart from how the call travels. */
internal interface CliTransport {
    /**
     * Returns the API's reply as the raw object it sent.
     *
     * @throws CliUnreachable when ClusterTune cannot be reached or its reply cannot be read.
     */
    @Throws(CliUnreachable::class, IOException::class, InterruptedException::class)
    fun call(method: String, arg: String?, expectedRevision: String?): JsonObject
}
