package com.torvovik.clustertune.model

/** One app in the App access settings, with the user's decision for it. */
data class AppAccessItem(
    val packageName: String,
    val label: String,
    val allowed: Boolean,
    val lastUsedAtMillis: Long? = null,
)
