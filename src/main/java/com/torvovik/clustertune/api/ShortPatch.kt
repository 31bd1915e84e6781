package com.torvovik.clustertune.api

import kotlinx.serialization.json.JsonObject

/** Shorthand turned into the JSON patch of `.set`, with the values that had to snap to a step. */
data class ShortPatch(
    val json: JsonObject,
    val adjusted: List<ShortAdjustment>,
)
