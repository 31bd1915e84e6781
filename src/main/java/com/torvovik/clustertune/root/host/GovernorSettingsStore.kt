/*
 * Saves and loads a GovernorRecord; load may return null, meaning no record.
 */
package com.torvovik.clustertune.root.host

interface GovernorSettingsStore {
    fun load(): GovernorRecord?
    fun save(record: GovernorRecord)
}
