// Stands in for `am broadcast` (cli/AmBroadcastTransport): sends the same explicit intent with the
// same extras to the app's real ShellApiReceiver as an ordered broadcast under Robolectric, and
// hands back its result as `am` prints it, so the command line reads it the way it reads `am`.
package com.torvovik.clustertune.stubs

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.torvovik.clustertune.api.ShellApiReceiver
import com.torvovik.clustertune.cli.CliTransport
import com.torvovik.clustertune.cli.CliUnreachable
import com.torvovik.clustertune.cli.amBroadcastReply
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.robolectric.Shadows.shadowOf

/** Runs on Robolectric's main thread: it turns the main looper until the receiver has answered. */
internal class StandInCliTransport(private val context: Context, private val timeoutMillis: Long = 60_000) : CliTransport {
    override fun call(method: String, arg: String?, expectedRevision: String?): JsonObject {
        val intent = Intent()
            .setComponent(ComponentName(context.packageName, ShellApiReceiver::class.java.name))
            .putExtra("method", method)
        arg?.let { intent.putExtra("arg", it) }
        expectedRevision?.let { intent.putExtra("if_revision", it) }
        var output: String? = null
        val completed = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                output = "Broadcast completed: result=$resultCode" + (resultData?.let { ", data=\"$it\"" } ?: "")
            }
        }
        context.sendOrderedBroadcast(intent, null, completed, null, 0, null, null)
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (output == null) {
            if (System.currentTimeMillis() > deadline) throw CliUnreachable("ClusterTune did not answer in time")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        val reply = amBroadcastReply(output!!) ?: throw CliUnreachable("ClusterTune did not answer.\n$output")
        return Json.parseToJsonElement(reply) as? JsonObject ?: throw CliUnreachable("Unreadable reply from ClusterTune: $reply")
    }
}
