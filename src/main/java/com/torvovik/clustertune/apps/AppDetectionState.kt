/*
 * Publishes app-detection status through a read-only StateFlow, and update swaps in a new
 * snapshot.
 */
package com.torvovik.clustertune.apps

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppDetectionState {
    private val mutable = MutableStateFlow(AppDetectionStatus())
    val status: StateFlow<AppDetectionStatus> = mutable.asStateFlow()

    /**
     * Replaces the whole snapshot, so omitting error clears any earlier one.
     */
    internal fun update(available: Boolean, error: String? = null) {
        mutable.value = AppDetectionStatus(available = available, error = error)
    }
}
