package com.torvovik.clustertune.api

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Per-app access decisions, persisted as a JSON list in Preferences DataStore.
 */
class AppAccessStore(context: Context) {

    private val dataStore = context.applicationContext.appAccessDataStore
    private val entriesKey = stringPreferencesKey("entries")
    private val serializer = ListSerializer(AppAccessEntry.serializer())
    /**
     * Stored entries with fields the class doesn't declare still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Emits only when the decoded list changes, not on every DataStore write.
     */
    val entries: Flow<List<AppAccessEntry>> =
        dataStore.data.map(::decode).distinctUntilChanged()

    suspend fun current(): List<AppAccessEntry> = entries.first()

    suspend fun decide(
        packageName: String,
        label: String,
        decision: AccessDecision,
        nowMillis: Long = System.currentTimeMillis(),
    ) = update { it.withDecision(packageName, label, decision, nowMillis) }

    suspend fun remove(packageName: String) = update { it.without(packageName) }

    suspend fun recordUse(entry: AppAccessEntry, nowMillis: Long = System.currentTimeMillis()) {
        val lastUsedAt = entry.lastUsedAtMillis
        // Skips the write while the last stored use is under a minute old, e.g. last use 1,000,000
        // and now 1,030,000 gives 30,000 < 60,000. A negative gap after a clock change is also
        // skipped.
        if (lastUsedAt != null && nowMillis - lastUsedAt < LAST_USE_RESOLUTION_MILLIS) return
        update { it.withLastUse(entry.packageName, nowMillis) }
    }

    /**
     * Resolve (minting when needed) the stable plugin key for [packageName], or null if
     * it holds no allowed grant. Atomic: concurrent first lookups converge on the
     * persisted key.
     */
    suspend fun pluginKey(packageName: String): String? {
        var key: String? = null
        update { entries ->
            val entry = entries.firstOrNull {
                it.packageName == packageName && it.decision == AccessDecision.ALLOWED
            }
            if (entry != null) {
                // The key is minted inside the edit, so a concurrent lookup reads the persisted
                // key. Storage is written only when the entry lacked a key.
                key = entry.pluginKey ?: PluginKeys.generate()
                if (entry.pluginKey == null) entries.withPluginKey(packageName, key!!) else entries
            } else {
                entries
            }
        }
        return key
    }

    // Preferences DataStore serializes concurrent edits, so the read-transform-write
    // sequence runs atomically.
    private suspend fun update(transform: (List<AppAccessEntry>) -> List<AppAccessEntry>) {
        dataStore.edit { preferences ->
            preferences[entriesKey] = json.encodeToString(serializer, transform(decode(preferences)))
        }
    }

    private fun decode(preferences: Preferences): List<AppAccessEntry> {
        val raw = preferences[entriesKey] ?: return emptyList()
        // An unreadable payload reads as an empty list, and the next update writes over it.
        return runCatching { json.decodeFromString(serializer, raw) }.getOrDefault(emptyList())
    }

    private companion object {
        // Minimum interval between persisted last-use updates for the same entry.
        const val LAST_USE_RESOLUTION_MILLIS = 60_000L
    }
}
