/*
 * Makes random key strings from one shared SecureRandom instance.
 */
package com.torvovik.clustertune.api

import java.security.SecureRandom
import java.util.Base64

/** Generates random URL-safe plugin keys. */
internal object PluginKeys {
    private val random = SecureRandom()

    fun generate(): String {
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        // 32 bytes encode to 43 characters without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
