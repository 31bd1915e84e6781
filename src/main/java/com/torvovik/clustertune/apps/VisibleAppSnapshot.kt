package com.torvovik.clustertune.apps

import com.torvovik.clustertune.root.host.HostAppWindow

/**
 * The visible app windows the host last reported, the focused one first, then the most recently
 * active. Empty while app detection does not run; [error] is set when the last read failed, and
 * the windows are then those read before it.
 */
data class VisibleAppSnapshot(
    val windows: List<HostAppWindow> = emptyList(),
    val error: String? = null,
)
