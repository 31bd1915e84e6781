/*
 * Holds the API's fixed vocabulary: accepted method names, CLI shortcuts mapped onto them, the
 * subset that changes tuning, and request and response size limits in characters.
 */
package com.torvovik.clustertune.api

object ClusterTuneApiContract {
    // Method names accepted by the provider.
    val METHODS: List<String> = listOf(
        "api.info",
        "state.get",
        "tuning.get",
        "tuning.set",
        "profile.list",
        "profile.apply",
        "app.list",
        "app.set",
        "app.clear",
        "device.get",
    )

    // CLI command names and their API method target.
    val SHORTCUTS: LinkedHashMap<String, String> = linkedMapOf(
        "state" to "state.get",
        "tuning" to "tuning.get",
        "profile" to "profile.list",
        "app" to "app.list",
        "device" to "device.get",
        "api" to "api.info",
    )

    // Methods that change tuning.
    val TUNING_MUTATIONS: Set<String> = setOf("profile.apply", "tuning.set")

    const val MAX_REQUEST_CHARS: Int = 32 * 1024
    const val MAX_RESPONSE_CHARS: Int = 256 * 1024

    /**
     * Shortcuts are checked first, so "state" gives "state.get"; a full name such as "app.set"
     * passes only if listed in METHODS, and anything else gives null.
     */
    fun canonicalMethod(name: String): String? = SHORTCUTS[name] ?: name.takeIf { it in METHODS }
}
