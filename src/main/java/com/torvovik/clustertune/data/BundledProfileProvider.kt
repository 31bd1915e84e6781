package com.torvovik.clustertune.data

import android.content.Context

/**
 * Strips slashes and other characters, so the lookup cannot leave bundled_profiles.
 */
private fun sanitizeAssetFileName(socModel: String): String {
    return socModel.filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }
}

// Reads the bundled profile JSON for a SoC model; yields null when the asset can't be read.
internal fun assetProfileReader(context: Context): (String) -> String? {
    // The returned lambda holds only the application context.
    val applicationContext = context.applicationContext
    return { socModel ->
        val assetPath = "bundled_profiles/" + sanitizeAssetFileName(socModel) + ".json"
        runCatching {
            applicationContext.assets.open(assetPath)
                .bufferedReader()
                .use { it.readText() }
        }.getOrNull()
    }
}
