package com.torvovik.clustertune.apps

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** What [AppDetectionService] last saw of the visible apps, for the coordinator and the overlays. */
object VisibleAppWindowEvents {
    private val mutable = MutableStateFlow(VisibleAppSnapshot())
    val snapshots: StateFlow<VisibleAppSnapshot> = mutable.asStateFlow()

    internal fun publish(snapshot: VisibleAppSnapshot) {
        mutable.value = snapshot
    }
}
