/*
 * Runs the suspending block and wraps its result in the runner's CompletedBackendCall.
 */
package com.torvovik.clustertune.autotune

internal suspend fun <T> completedBackendCall(block: suspend () -> T) =
    AdaptiveTuneSessionRunner.CompletedBackendCall(block())
