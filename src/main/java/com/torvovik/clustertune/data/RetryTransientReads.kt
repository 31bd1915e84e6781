package com.torvovik.clustertune.data

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.retryWhen

/**
 * Collects [flow] again after an [IOException], the way a DataStore read fails while the file is
 * briefly unreadable. The pause doubles from half a second up to half a minute; other errors end
 * the flow.
 */
fun <T> retryTransientReads(flow: Flow<T>, onRetry: (Throwable) -> Unit): Flow<T> =
    flow.retryWhen { cause, attempt ->
        if (cause !is IOException) return@retryWhen false
        onRetry(cause)
        delay((500L shl attempt.coerceAtMost(6).toInt()).coerceAtMost(30_000L))
        true
    }
