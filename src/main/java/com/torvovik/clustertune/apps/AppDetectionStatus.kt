/*
 * Immutable snapshot whose defaults mean detection is unavailable with no error.
 */
package com.torvovik.clustertune.apps

data class AppDetectionStatus(
    val available: Boolean = false,
    val error: String? = null
)
