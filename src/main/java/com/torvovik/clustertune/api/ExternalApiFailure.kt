/*
 * An exception that carries an error code and JSON data, which defaults to an empty object.
 */
package com.torvovik.clustertune.api

import kotlinx.serialization.json.JsonObject

class ExternalApiFailure(
    val errorCode: String,
    override val message: String,
    val data: JsonObject = JsonObject(emptyMap())
) : Exception(message)
