/*
 * Groups string-keyed long values, unresolved candidate value sets, owned mode paths and pending
 * mode restores into one record.
 */
package com.torvovik.clustertune.root.host

/**
 * An instance built without pendingModeRestores gets its own new empty map, and equality compares
 * all four collections by content.
 */
internal data class HostCeilingRestorePlan(
    val ownedValues: Map<String, Long>,
    val unresolvedCandidates: Map<String, Set<Long>>,
    val ownedModePaths: Set<String>,
    val pendingModeRestores: Map<String, HostPendingModeRestore> = mutableMapOf(),
)
