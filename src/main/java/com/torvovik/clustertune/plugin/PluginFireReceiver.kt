package com.torvovik.clustertune.plugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.torvovik.clustertune.api.AccessDecision
import com.torvovik.clustertune.api.ExternalApiRequests
import com.torvovik.clustertune.api.ExternalApiResponse
import com.torvovik.clustertune.api.acceptsPluginKey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs a ClusterTune action when an automation app fires a plugin setting, and reports the outcome back to it.
 * The caller's access is checked again on every run, since it can be revoked after the action was set up.
 */
class PluginFireReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so only a plugin fire runs anything.
        if (intent.action != "com.twofortyfouram.locale.intent.action.FIRE_SETTING") return
        val action = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")?.let { bundle ->
            // The bundle comes from another app and may hold values that cannot be read; such a bundle is
            // treated as missing.
            runCatching { bundle.keySet().associateWith { bundle.get(it) } }
                .getOrNull()
                ?.let(PluginAction::from)
        }
        // Read before goAsync(), which detaches the pending result from the receiver.
        val ordered = isOrderedBroadcast
        // After this, the broadcast stays open until finish() is called, which lets the action run
        // off the main thread.
        val pending = goAsync()
        scope.launch {
            try {
                val response = if (action == null) {
                    ExternalApiResponse(
                        ok = false,
                        code = "invalid_argument",
                        message = "This ClusterTune action is incomplete. Open it in the automation app and save it again."
                    )
                } else {
                    run(context, action)
                }
                // The result goes through the completion intent whether or not the broadcast is
                // ordered; a failed handover is only logged and does not change the result code.
                signalFinish(context, intent, response)
                // Only an ordered broadcast carries a result code back to its sender.
                if (ordered) {
                    pending.resultCode =
                        if (response.ok) TaskerExtensions.RESULT_CODE_OK else TaskerExtensions.RESULT_CODE_FAILED
                }
            } finally {
                // Runs even if the action throws something that is not a RuntimeException, so the
                // broadcast is always closed.
                pending.finish()
            }
        }
    }

    /**
     * Checks the stored caller's access and performs the action through the same execution path the
     * external API uses.
     */
    private suspend fun run(context: Context, action: PluginAction): ExternalApiResponse {
        val store = ExternalApiRequests.container(context).appAccess
        // The first grant for the stored host package is used; with no grant this is null and the
        // check below refuses it.
        val grant = store.current().firstOrNull { grant -> grant.packageName == action.host }
        if (!grant.acceptsPluginKey(action.key)) {
            // an unknown or changed caller is refused with an explanation
            val name = grant?.label ?: action.host
            return ExternalApiResponse(
                ok = false,
                code = "access_denied",
                message = when (grant?.decision) {
                    // An explicit denial gets its own message; any other refusal means the stored
                    // key no longer matches.
                    AccessDecision.DENIED -> "$name is not allowed to control ClusterTune. This can be changed in ClusterTune's Settings, under App access."
                    else -> "This action was set up before $name's access was reset. Open it in $name and save it again."
                }
            )
        }
        // Use is recorded before execution, so it counts even when the action then fails.
        store.recordUse(grant!!)
        return try {
            ExternalApiRequests.execute(
                context,
                callerLabel = "Plugin · ${grant.label}",
                method = action.method,
                arg = action.arg,
                extras = emptyMap()
            )
        } catch (failure: RuntimeException) {
            // A failing operation is an answer to report, not a receiver to kill.
            ExternalApiResponse(ok = false, code = "operation_failed", message = failure.message ?: "The action failed")
        }
    }

    private companion object {
        /** Outlives single broadcasts; one failed action does not cancel the others. */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
