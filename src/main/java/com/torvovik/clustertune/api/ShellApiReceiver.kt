/*
 * Serves external API calls that come from the shell as ordered broadcasts. Each broadcast is
 * moved off the main thread with goAsync and run in a shared IO scope. Its extras are parsed into
 * a request, and access is checked with the shell UID as the caller. The request is run through
 * ExternalApiRequests, and the JSON response is returned as the broadcast's result data. setResult
 * must come before finish, and finish runs on every path so the pending broadcast is always
 * released.
 */
package com.torvovik.clustertune.api

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Process
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Exposes the external API core to `shell` through an ordered broadcast. This exported receiver
 * does not trust a caller-supplied UID; it uses the shell UID itself when deciding access.
 */
class ShellApiReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The PendingResult keeps the broadcast open after onReceive returns. The coroutine owns
        // it from here and must call finish.
        val pendingResult = goAsync()
        scope.launch {
            val response: ExternalApiResponse = try {
                // The Bundle is flattened to a key-to-value map. A missing extras Bundle becomes
                // an empty map, which shellApiRequest can reject with null.
                val rawExtras =
                    intent.extras?.let { extras -> extras.keySet().associateWith { key -> extras.get(key) } }.orEmpty()
                val request = shellApiRequest(rawExtras)
                if (request == null) {
                    ExternalApiResponse(
                        false,
                        "invalid_argument",
                        "Pass the method as --es method and any argument as --es arg",
                    )
                } else {
                    // A refusal, including access_pending, is sent back as the response. It is not
                    // thrown.
                    when (val outcome = authorize(context)) {
                        is AccessOutcome.Refused -> outcome.response
                        is AccessOutcome.Granted -> ExternalApiRequests.execute(
                            context,
                            outcome.callerLabel,
                            request.first,
                            request.second,
                            request.third,
                        )
                    }
                }
            } catch (error: RuntimeException) {
                // Any RuntimeException from parsing, access checks or execution becomes an
                // "operation_failed" response. This means a result is still set.
                ExternalApiResponse(false, "operation_failed", error.message ?: "The operation failed")
            }
            try {
                // The result code is RESULT_OK only when the response is ok, and RESULT_FIRST_USER
                // otherwise. The JSON body is sent in both cases.
                pendingResult.setResult(
                    if (response.ok) Activity.RESULT_OK else RESULT_API_FAILURE,
                    response.toJson().toString(),
                    null,
                )
            } finally {
                pendingResult.finish()
            }
        }
    }

    private suspend fun authorize(context: Context): AccessOutcome {
        val store = ExternalApiRequests.container(context).appAccess
        // The shell UID is passed as the caller with an empty package list, so the decision never
        // depends on extras from the intent.
        val access = decideAccess(Process.SHELL_UID, Process.myUid(), emptyList(), store.current())
        return authorizeCaller(
            access = access,
            callerLabelForTrusted = ADB_LABEL,
            labelFor = { packageName -> accessLabel(context, packageName) },
            showPrompt = { request -> AppAccessPrompt.show(context, request) },
            recordUse = { entry -> store.recordUse(entry) },
            nowMillis = System.currentTimeMillis(),
            timeoutMillis = WAIT_FOR_ANSWER_MILLIS,
        )
    }

    private companion object {
        /**
         * The scope outlives any single receiver instance. SupervisorJob keeps one failed call
         * from cancelling the others in flight.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * This value overrides the default prompt timeout for shell callers.
         */
        const val WAIT_FOR_ANSWER_MILLIS = 45_000L
        const val RESULT_API_FAILURE = Activity.RESULT_FIRST_USER
    }
}
