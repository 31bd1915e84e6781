/*
 * Coroutine exception handler for app-profile background workers: it logs the uncaught failure and
 * hands it to the coordinator's onFailure.
 */
package com.torvovik.clustertune.apps

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class BackgroundWorkerExceptionHandler(
    private val coordinator: AppProfileCoordinator,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    /**
     * Registered under the CoroutineExceptionHandler key, so coroutines that carry it in their
     * context deliver uncaught exceptions here.
     */
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        Log.e("AppProfileCoordinator", "App-profile background worker failed", exception)
        coordinator.onFailure(exception)
    }
}
