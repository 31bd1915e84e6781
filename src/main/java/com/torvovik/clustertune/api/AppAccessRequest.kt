package com.torvovik.clustertune.api

/** A pending app access request. */
data class AppAccessRequest(
    val id: String,
    val packageName: String,
    val label: String,
    val createdAtMillis: Long
)
