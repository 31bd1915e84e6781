@file:JvmName("PluginFireReceiverKt")

package com.torvovik.clustertune.plugin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.torvovik.clustertune.api.ExternalApiResponse

/**
 * All four grant flags are cleared together, so no kind of URI access passes through the
 * completion intent.
 */
private const val GRANT_FLAGS =
    Intent.FLAG_GRANT_READ_URI_PERMISSION or
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION

/**
 * Returns the result to the waiting automation app through the completion intent it supplied, as a broadcast
 * or by starting the service it names, and reports whether it could be handed over.
 */
fun signalFinish(context: Context, fireIntent: Intent, response: ExternalApiResponse): Boolean {
    // Without a completion intent the caller is not waiting for a result, so nothing is sent.
    val completion = fireIntent.getStringExtra(TaskerExtensions.COMPLETION_INTENT) ?: return false
    val finish = runCatching { Intent.parseUri(completion, Intent.URI_INTENT_SCHEME) }
        .getOrElse { failure ->
            Log.w("ClusterTunePlugin", "Unreadable completion intent", failure)
            return false
        }
    val servicePackage = finish.getStringExtra(TaskerExtensions.CALL_SERVICE_PACKAGE)
    val serviceClass = finish.getStringExtra(TaskerExtensions.CALL_SERVICE)
    // Treated as a service call only when package, class and the foreground extra are all present;
    // otherwise the result is broadcast.
    val wasService = servicePackage != null && serviceClass != null &&
        finish.hasExtra(TaskerExtensions.CALL_SERVICE_FOREGROUND)
    if (wasService) {
        finish.component = ComponentName(servicePackage!!, serviceClass!!)
    }
    // The completion intent comes from another app; it must not be used to reach ClusterTune itself.
    if (!isSafeCompletionTarget(
            ownPackage = context.packageName,
            targetPackage = finish.`package`,
            componentPackage = finish.component?.packageName,
            hasSelector = finish.selector != null
        )
    ) {
        Log.w("ClusterTunePlugin", "Refused a completion intent addressed to ClusterTune")
        return false
    }
    // Strip URI grants and clip data so the intent cannot pass on access to ClusterTune's content.
    finish.removeFlags(GRANT_FLAGS)
    finish.clipData = null
    // Same mapping as the ordered-broadcast result code in the receiver.
    finish.putExtra(TaskerExtensions.RESULT_CODE, if (response.ok) TaskerExtensions.RESULT_CODE_OK else TaskerExtensions.RESULT_CODE_FAILED)
    finish.putExtra(
        TaskerExtensions.VARIABLES,
        Bundle().also { bundle ->
            PluginVariables.from(response).forEach { (key, value) -> bundle.putString(key, value) }
        }
    )
    // Sending or starting can throw, for example when the target is missing or a service may not
    // start; this is reported as false instead of crashing.
    val delivered = runCatching {
        when {
            !wasService -> context.sendBroadcast(finish)
            finish.getBooleanExtra(TaskerExtensions.CALL_SERVICE_FOREGROUND, false) -> context.startForegroundService(finish)
            else -> context.startService(finish)
        }
    }
    delivered.onFailure { failure ->
        Log.w("ClusterTunePlugin", "Could not deliver the plugin result", failure)
    }
    return delivered.isSuccess
}

/**
 * A completion target is safe when it has no selector, names a package or component, and is not
 * addressed to ClusterTune's own package.
 */
fun isSafeCompletionTarget(
    ownPackage: String,
    targetPackage: String?,
    componentPackage: String?,
    hasSelector: Boolean
): Boolean = !hasSelector && (targetPackage ?: componentPackage) != null &&
    targetPackage != ownPackage && componentPackage != ownPackage
