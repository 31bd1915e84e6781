package com.torvovik.clustertune.plugin

import com.torvovik.clustertune.api.ExternalApiResponse

/** The variables a finished action hands back to the automation app. */
object PluginVariables {
    /** true or false. */
    const val OK: String = "%ct_ok"

    /** "ok", or an error code. */
    const val CODE: String = "%ct_code"

    /** Explanation when the action failed; empty when there is none. */
    const val MESSAGE: String = "%ct_message"

    /** The reply data as JSON. */
    const val DATA: String = "%ct_data"

    fun from(response: ExternalApiResponse): Map<String, String> = buildMap {
        // Written as the text "true" or "false".
        put(OK, response.ok.toString())
        put(CODE, response.code)
        // Always present, empty when there is no message.
        put(MESSAGE, response.message ?: "")
        put(DATA, response.data.toString())
        if (!response.ok) {
            // Also fill Tasker's standard error message variable.
            put(TaskerExtensions.VARIABLE_ERROR_MESSAGE, response.message ?: response.code)
        }
    }

    /** Per variable: name, label and description, one line each. */
    val RELEVANT: Array<String> = arrayOf(
        "$OK\nSucceeded\ntrue if ClusterTune ran the action",
        "$CODE\nResult code\nok, or an error code such as access_denied or invalid_argument",
        "$MESSAGE\nMessage\nExplanation when the action failed",
        "$DATA\nData\nThe API reply data as JSON, e.g. current settings for Read current settings"
    )
}
