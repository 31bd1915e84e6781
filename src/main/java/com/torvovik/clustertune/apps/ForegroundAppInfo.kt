package com.torvovik.clustertune.apps

import kotlin.math.roundToInt

/** The app in the foreground, as the overlays name it. */
data class ForegroundAppInfo(
    val packageName: String,
    val label: String,
    /** The refresh rate of its display in whole fps; null when unknown. */
    val currentRefreshRateFps: Int? = null,
)

/** A display's refresh rate (59.94 Hz, say) as the whole rate it is known by (60). */
fun nominalDisplayRefreshRateFps(refreshRate: Float): Int = refreshRate.roundToInt()
