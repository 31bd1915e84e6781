/*
 * Sets or clears the last applied display profile key inside a mutable preferences snapshot.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.MutablePreferences

class LastAppliedDisplayProfileWriter(
    private val profileId: String?,
    private val storage: ProfileStorage,
) {
    fun write(preferences: MutablePreferences) {
        // A null id removes the key, so later reads yield null rather than an older id.
        if (profileId == null) {
            preferences.remove(storage.lastAppliedDisplayProfileKey)
        } else {
            preferences[storage.lastAppliedDisplayProfileKey] = profileId
        }
    }
}
