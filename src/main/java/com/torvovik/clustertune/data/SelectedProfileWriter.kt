/*
 * Writes the selected profile id into mutable preferences, or removes the key when the id is null
 * so later reads return null.
 */
package com.torvovik.clustertune.data

import androidx.datastore.preferences.core.MutablePreferences

class SelectedProfileWriter(
    private val profileId: String?,
    private val storage: ProfileStorage,
) {
    fun write(preferences: MutablePreferences) {
        if (profileId == null) {
            preferences.remove(storage.selectedProfileKey)
        } else {
            preferences[storage.selectedProfileKey] = profileId
        }
    }
}
