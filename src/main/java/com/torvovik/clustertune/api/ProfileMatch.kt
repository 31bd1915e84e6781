/*
 * The result of matching a profile: a single id, nothing, or several paired candidates.
 */
package com.torvovik.clustertune.api

internal sealed interface ProfileMatch {
    data class Found(val id: String) : ProfileMatch
    data object None : ProfileMatch
    data class Ambiguous(val matches: List<Pair<String, String>>) : ProfileMatch
}
