/*
 * External API call result; data defaults to an empty JSON object.
 */
package com.torvovik.clustertune.api

import kotlinx.serialization.json.JsonObject

data class ExternalApiResponse(
    val ok: Boolean,
    val code: String,
    val message: String? = null,
    val data: JsonObject = JsonObject(emptyMap()),
)
