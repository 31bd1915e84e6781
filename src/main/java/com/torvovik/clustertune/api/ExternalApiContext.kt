package com.torvovik.clustertune.api

import com.torvovik.clustertune.data.StoredNormalSettings
import com.torvovik.clustertune.model.EffectiveProfileState

/** Runtime values read by the external API. */
data class ExternalApiContext(
    val storedNormal: StoredNormalSettings,
    val effective: EffectiveProfileState?,
    val autoTuneEnabled: Boolean,
    val appDetectionConnected: Boolean,
    val appDetectionError: String?
)
