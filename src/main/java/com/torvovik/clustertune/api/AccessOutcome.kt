/*
 * Access check result: a caller label when granted, or an ExternalApiResponse when refused.
 */
package com.torvovik.clustertune.api

sealed interface AccessOutcome {
    data class Granted(val callerLabel: String) : AccessOutcome
    data class Refused(val response: ExternalApiResponse) : AccessOutcome
}
