/*
 * Holds frame counts and FPS for one named layer; every field except layerName may be null.
 */
package com.torvovik.clustertune.root.host

data class HostTimeStatsLayer(
    val layerName: String,
    val packageName: String?,
    val totalFrames: Long?,
    val totalTimelineFrames: Long?,
    val averageFpsMilli: Int?,
    val jankyFrames: Long?,
)
