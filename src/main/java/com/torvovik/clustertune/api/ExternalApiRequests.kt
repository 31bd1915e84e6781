/*
 * Runs external API requests one at a time under a mutex, building a fresh backend and service per
 * call around one lazily created, shared AppContainer.
 */
package com.torvovik.clustertune.api

import android.content.Context
import com.torvovik.clustertune.AppContainer
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ExternalApiRequests {
    // Serializes external API calls so only one runs at a time.
    private val mutex = Mutex()
    @Volatile private var container: AppContainer? = null

    /**
     * Double-checked locking: the volatile fast path skips the lock once set, and the recheck
     * inside synchronized keeps racing callers from building two containers.
     */
    fun container(context: Context): AppContainer = container ?: synchronized(this) {
        container ?: AppContainer(context.applicationContext).also { container = it }
    }

    suspend fun execute(
        context: Context,
        callerLabel: String,
        method: String,
        arg: String?,
        extras: Map<String, Any?>,
    ): ExternalApiResponse = mutex.withLock {
        val appContainer = container(context)
        val backend = PerformanceExternalApiBackend(appContainer, context.applicationContext, callerLabel)
        ExternalApiService(backend).execute(method, arg, extras)
    }
}
