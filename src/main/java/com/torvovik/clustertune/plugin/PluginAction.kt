/*
 * Describes one plugin request and converts it to and from string extras whose keys share one
 * prefix. toBundleValues writes the version, method, optional argument, host and key, plus an
 * entry naming the argument extra for variable replacement. from reverses this and rejects
 * incomplete or mismatched data.
 */
package com.torvovik.clustertune.plugin

data class PluginAction(
    val method: String,
    val arg: String?,
    val host: String,
    val key: String,
) {
    fun toBundleValues(): Map<String, String> = buildMap {
        put(KEY_VERSION, VERSION)
        put(KEY_METHOD, method)
        // A null argument is left out, so from later reads it as absent.
        arg?.let { put(KEY_ARG, it) }
        put(KEY_HOST, host)
        put(KEY_KEY, key)
        // Tells Tasker which extras may contain variables to replace.
        put(TaskerExtensions.VARIABLE_REPLACE_KEYS, KEY_ARG)
    }

    companion object {
        private const val PREFIX = "com.torvovik.clustertune.plugin."
        const val VERSION = "1"
        const val KEY_VERSION = "${PREFIX}VERSION"
        const val KEY_METHOD = "${PREFIX}METHOD"
        const val KEY_ARG = "${PREFIX}ARG"
        const val KEY_HOST = "${PREFIX}HOST"
        const val KEY_KEY = "${PREFIX}KEY"

        val METHODS = listOf(
            "profile.apply",
            "tuning.set",
            "app.set",
            "app.clear",
            "state.get",
        )
        private val METHODS_WITHOUT_ARG = setOf("state.get")

        /**
         * Returns null on a version mismatch, an unknown method, a non-string host or key, or a
         * blank argument for a method that needs one. For example, state.get with any argument
         * yields an action whose arg is null.
         */
        fun from(values: Map<String, Any?>): PluginAction? {
            if (values[KEY_VERSION] != VERSION) return null
            val method = (values[KEY_METHOD] as? String)?.takeIf { it in METHODS } ?: return null
            val host = values[KEY_HOST] as? String ?: return null
            val key = values[KEY_KEY] as? String ?: return null
            val arg = values[KEY_ARG] as? String
            if (method !in METHODS_WITHOUT_ARG && arg.isNullOrBlank()) return null
            return PluginAction(
                method = method,
                arg = arg.takeIf { method !in METHODS_WITHOUT_ARG },
                host = host,
                key = key,
            )
        }

        fun needsArgument(method: String): Boolean = method !in METHODS_WITHOUT_ARG
    }
}
