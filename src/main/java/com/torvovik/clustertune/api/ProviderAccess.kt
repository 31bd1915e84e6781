/*
 * Maps how a caller was identified to an access outcome for the external API. Trusted and allowed
 * callers are granted under a label. Unidentified and denied callers are refused with an
 * "access_denied" response. An unknown package starts an access request. Only the call that
 * created that request shows the prompt and suspends for the user's answer. Every other call gets
 * "access_pending" at once.
 */
package com.torvovik.clustertune.api

import kotlinx.coroutines.withTimeoutOrNull

// Given how a caller was identified, decide whether it may use the API. Unknown callers get a
// prompt and are waited on for up to timeoutMillis.
internal suspend fun authorizeCaller(
    access: CallerAccess,
    callerLabelForTrusted: String,
    labelFor: (String) -> String,
    showPrompt: (AppAccessRequest) -> Unit,
    recordUse: suspend (AppAccessEntry) -> Unit,
    nowMillis: Long,
    timeoutMillis: Long = AppAccessRequests.TIMEOUT_MILLIS,
): AccessOutcome {
    return when (access) {
        CallerAccess.Trusted -> AccessOutcome.Granted(callerLabelForTrusted)
        CallerAccess.Unidentified -> AccessOutcome.Refused(
            ExternalApiResponse(
                ok = false,
                code = "access_denied",
                message = "ClusterTune could not identify the calling app",
            ),
        )
        is CallerAccess.Allowed -> {
            // Use is recorded before access is granted. If recordUse throws, the exception
            // propagates and no outcome is returned.
            recordUse(access.entry)
            AccessOutcome.Granted(access.entry.label)
        }
        is CallerAccess.Denied -> denied(access.entry.label)
        is CallerAccess.Unknown -> {
            val started = AppAccessRequests.start(access.packageName, labelFor(access.packageName), nowMillis)
            // A request that already exists is not shown again, and the call does not wait on it.
            // The caller is told to retry, so only the first caller waits.
            if (!started.isNew) return pending(started.request.label)
            showPrompt(started.request)
            // withTimeoutOrNull gives null when the user has not answered in time. For example,
            // with a 45000 ms timeout, an answer after 50 s still reaches the request, but this
            // caller gets access_pending.
            when (withTimeoutOrNull(timeoutMillis) { started.result.await() }) {
                AccessDecision.ALLOWED -> AccessOutcome.Granted(started.request.label)
                AccessDecision.DENIED -> denied(started.request.label)
                // No answer in time.
                null -> pending(started.request.label)
            }
        }
    }
}

/**
 * The "access_denied" code here shares its code with the unidentified case, but its message points
 * to the setting that changes it.
 */
private fun denied(label: String) =
    AccessOutcome.Refused(
        ExternalApiResponse(
            ok = false,
            code = "access_denied",
            message = "$label is not allowed to control ClusterTune. " +
                "This can be changed in ClusterTune's Settings, under App access.",
        ),
    )

/**
 * A separate "access_pending" code lets callers tell "retry after approving" apart from a refusal.
 */
private fun pending(label: String) =
    AccessOutcome.Refused(
        ExternalApiResponse(
            ok = false,
            code = "access_pending",
            message = "Waiting for the user to allow $label in ClusterTune. Try again after approving.",
        ),
    )
