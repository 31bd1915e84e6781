package com.torvovik.clustertune.api

import java.security.MessageDigest

/** Trusted callers skip the allow-list (the app itself and root). */
fun decideAccess(
    callingUid: Int,
    ownUid: Int,
    packages: List<String>,
    entries: List<AppAccessEntry>
): CallerAccess {
    // The app's own uid and root return before any package lookup, so no entry and no prompt ever
    // applies to them.
    if (callingUid == ownUid || callingUid == ROOT_UID) return CallerAccess.Trusted
    // The shell uid is always judged as ADB_PACKAGE, whatever package list was supplied for it.
    val names = if (callingUid == SHELL_UID) listOf(ADB_PACKAGE) else packages
    if (names.isEmpty()) return CallerAccess.Unidentified

    val matching = entries.filter { it.packageName in names }
    // When several packages share the calling uid, one ALLOWED entry wins over any DENIED one.
    matching.firstOrNull { it.decision == AccessDecision.ALLOWED }?.let { return CallerAccess.Allowed(it) }
    matching.firstOrNull { it.decision == AccessDecision.DENIED }?.let {
        return CallerAccess.Denied(it)
    }
    // Sorting gives shared-uid callers the same name to ask about on every call.
    return CallerAccess.Unknown(names.sorted().first())
}

const val ROOT_UID = 0

/** Android assigns this uid to the `adb shell` user. */
const val SHELL_UID = 2000

const val ADB_PACKAGE = "com.android.shell"

const val ADB_LABEL = "ADB shell"

/** Returns a copy with one entry added or replaced (by package name), sorted by label. */
fun List<AppAccessEntry>.withDecision(
    packageName: String,
    label: String,
    decision: AccessDecision,
    nowMillis: Long
): List<AppAccessEntry> {
    val existing = find { it.packageName == packageName }
    // Copying keeps the existing last-use time and plugin key. Only the label, the decision and
    // its time change.
    val entry = existing?.copy(
        label = label,
        decision = decision,
        decidedAtMillis = nowMillis
    ) ?: AppAccessEntry(packageName, label, decision, nowMillis)
    // Removing before adding keeps at most one entry per package. The sort ignores case.
    return (filterNot { it.packageName == packageName } + entry)
        .sortedBy { it.label.lowercase() }
}

/** Returns a copy without the entry (a no-op when it is not present). */
fun List<AppAccessEntry>.without(packageName: String): List<AppAccessEntry> =
    filterNot { it.packageName == packageName }

/** Returns a copy with one entry's last-use instant replaced (or unchanged if absent). */
fun List<AppAccessEntry>.withLastUse(
    packageName: String,
    nowMillis: Long
): List<AppAccessEntry> =
    map { if (it.packageName == packageName) it.copy(lastUsedAtMillis = nowMillis) else it }

/** Returns a copy with one entry's stored plugin key replaced. */
fun List<AppAccessEntry>.withPluginKey(
    packageName: String,
    key: String
): List<AppAccessEntry> =
    map { if (it.packageName == packageName) it.copy(pluginKey = key) else it }

/**
 * True when [key] belongs to this entry: the entry is allowed, holds a provisioned key, and [key]
 * is byte-equal to it.
 */
fun AppAccessEntry?.acceptsPluginKey(key: String?): Boolean =
    this != null && pluginKey != null && decision == AccessDecision.ALLOWED && key != null &&
        MessageDigest.isEqual(pluginKey.toByteArray(), key.toByteArray())
