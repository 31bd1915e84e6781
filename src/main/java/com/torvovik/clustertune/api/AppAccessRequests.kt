/*
 * Keeps pending app access requests in memory, at most one per package, each with a deferred that
 * later gets the decision or null. start reuses or creates a request, finish resolves one, and
 * every public call holds the object's lock; start and get first expire stale requests with null.
 */
package com.torvovik.clustertune.api

import kotlinx.coroutines.CompletableDeferred

internal object AppAccessRequests {
    const val TIMEOUT_MILLIS = 60_000L
    private const val MAX_PENDING = 8

    private val pending = LinkedHashMap<String, Pending>()

    data class Started(
        val request: AppAccessRequest,
        val isNew: Boolean,
        val result: CompletableDeferred<AccessDecision?>,
    )

    @Synchronized
    fun start(
        packageName: String,
        label: String,
        nowMillis: Long,
        newId: () -> String = { PluginKeys.generate().take(16) },
    ): Started {
        prune(nowMillis)
        // A repeat caller for the same package shares the existing deferred, so one decision
        // answers both.
        pending.values.firstOrNull { it.request.packageName == packageName }?.let { existing ->
            return Started(existing.request, isNew = false, existing.result)
        }
        // Drop the oldest requests once the limit is reached.
        while (pending.size >= MAX_PENDING) {
            // Insertion order makes the first key the oldest request; its waiter gets null.
            val oldest = pending.keys.first()
            pending.remove(oldest)?.result?.complete(null)
        }
        val request = AppAccessRequest(newId(), packageName, label, nowMillis)
        val next = Pending(request, CompletableDeferred())
        pending[request.id] = next
        return Started(request, isNew = true, next.result)
    }

    @Synchronized
    fun get(id: String, nowMillis: Long): AppAccessRequest? {
        prune(nowMillis)
        return pending[id]?.request
    }

    fun finish(id: String, decision: AccessDecision): AppAccessRequest? =
        synchronized(this) {
            pending.remove(id)?.also { it.result.complete(decision) }?.request
        }

    @Synchronized
    internal fun clear() {
        pending.values.forEach { it.result.complete(null) }
        pending.clear()
    }

    private fun prune(nowMillis: Long) {
        // Filtering first copies matches into a list, so removing inside forEach is allowed;
        // created at 1000, now 61000 gives 60000 and expires.
        pending.values
            .filter { nowMillis - it.request.createdAtMillis >= TIMEOUT_MILLIS }
            .forEach {
                pending.remove(it.request.id)
                it.result.complete(null)
            }
    }

    private class Pending(
        val request: AppAccessRequest,
        val result: CompletableDeferred<AccessDecision?>,
    )
}
