/*
 * Splits raw intent extras into a method, an optional arg and the remaining extras, and renders an
 * ExternalApiResponse as versioned JSON.
 */
@file:JvmName("ExternalApiRequestsKt")

package com.torvovik.clustertune.api

import com.torvovik.clustertune.api.contract.ClusterTuneApi
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun shellApiRequest(intentExtras: Map<String, Any?>): Triple<String, String?, Map<String, Any?>>? {
    val method = intentExtras["method"] as? String ?: return null
    // A present but non-string "arg" rejects the request.
    val arg = if (intentExtras["arg"] == null) null else intentExtras["arg"] as? String
        ?: return null
    // The remaining extras drop both keys; e.g. {method=a, arg=b, x=1} gives (a, b, {x=1}).
    return Triple(method, arg, intentExtras - "method" - "arg")
}

fun ExternalApiResponse.toJson(): JsonObject = buildJsonObject {
    put("api_version", ClusterTuneApi.VERSION)
    put("ok", ok)
    put("code", code)
    // Messages are cut to 1000 characters, and a null message is written as JSON null.
    put("message", message?.take(1000)?.let(::JsonPrimitive) ?: JsonNull)
    put("data", data)
}
