package com.torvovik.clustertune.cli

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Reaches the API through `am broadcast`, which delivers the call to
 * [com.torvovik.clustertune.api.ShellApiReceiver] and prints its result.
 */
internal class AmBroadcastTransport(private val packageName: String) : CliTransport {
    @Throws(CliUnreachable::class, IOException::class, InterruptedException::class)
    override fun call(method: String, arg: String?, expectedRevision: String?): JsonObject {
        val command = buildList {
            // Extras are added only when non-null, so the receiver sees an absent extra rather
            // than an empty string.
            addAll(listOf("/system/bin/am", "broadcast", "-n", "$packageName/com.torvovik.clustertune.api.ShellApiReceiver"))
            addAll(listOf("--es", "method", method))
            arg?.let { addAll(listOf("--es", "arg", it)) }
            expectedRevision?.let { addAll(listOf("--es", "if_revision", it)) }
        }
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // The output is read to the end before waiting, so `am` cannot stall on a full pipe. With
        // errors merged in, any failure text lands in the message below.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        // Give up if `am` has not exited in time.
        if (!process.waitFor(90L, TimeUnit.SECONDS)) {
            process.destroy()
            throw CliUnreachable("ClusterTune did not answer in time")
        }

        val reply = amBroadcastReply(output)
        // Without a result line there is no answer from the receiver; report that along with `am`'s output.
        if (reply == null) {
            throw CliUnreachable(
                "ClusterTune did not answer. Is it installed and has it been opened once?\n" + output.trim(),
            )
        }
        // A reply that is not JSON and a reply that is JSON but not an object both end up as the
        // same unreachable error.
        val result = try {
            Json.parseToJsonElement(reply) as? JsonObject
        } catch (_: IllegalArgumentException) {
            null
        }
        return result ?: throw CliUnreachable("Unreadable reply from ClusterTune: $reply")
    }
}
