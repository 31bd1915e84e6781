package com.torvovik.clustertune.model

import kotlinx.serialization.Serializable

/**
 * One history line. Events that are not profile switches carry no profile id, and their title
 * stands in profileName.
 */
@Serializable
data class ProfileSwitchHistoryEntry(
    val timestampMillis: Long,
    val profileId: String?,
    val profileName: String,
    val trigger: String,
    val eventType: HistoryEventType = HistoryEventType.PROFILE,
    /** True when a user action (app, tile, overlay, API) caused it; false for automatic events. */
    val isManual: Boolean = false,
)
