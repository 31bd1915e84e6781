/*
 * Serializable record of one package's access decision and its timestamp; last-use time and plugin
 * key are null unless set.
 */
package com.torvovik.clustertune.api

import kotlinx.serialization.Serializable

@Serializable
data class AppAccessEntry(
    val packageName: String,
    val label: String,
    val decision: AccessDecision,
    val decidedAtMillis: Long,
    val lastUsedAtMillis: Long? = null,
    val pluginKey: String? = null,
)
