package com.torvovik.clustertune.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.EffectiveProfileState
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.model.ProfileSource
import com.torvovik.clustertune.model.ProfileSwitchHistoryEntry
import java.util.UUID
import kotlin.math.sign
import kotlinx.coroutines.flow.Flow

// One store per process: the delegate hands every ProfileStorage the same instance.
private val Context.profileDataStore: DataStore<Preferences> by preferencesDataStore(name = "profiles")

/**
 * User profiles and their order, app assignments, the normal and sleep-restore settings, the
 * effective profile and the history, in one Preferences DataStore. Every flow emits again on any
 * change of the store.
 */
class ProfileStorage(context: Context) {
    private val dataStore = context.applicationContext.profileDataStore
    private val data: Flow<Preferences> = dataStore.data

    internal val profilesKey = stringPreferencesKey("profiles")
    internal val displayOrderKey = stringPreferencesKey("display_order")
    internal val deletedBundledProfileIdsKey = stringSetPreferencesKey("deleted_bundled_profile_ids")
    internal val appProfileAssignmentsKey = stringPreferencesKey("app_profile_assignments")
    internal val selectedProfileKey = stringPreferencesKey("selected_profile")
    internal val lastValuesKey = stringPreferencesKey("last_values")
    internal val lastGpuValueKey = stringPreferencesKey("last_gpu_value")
    internal val lastControlsKey = stringPreferencesKey("last_controls")
    internal val lastAppliedDisplayProfileKey = stringPreferencesKey("last_applied_display_profile")
    internal val effectiveProfileStateKey = stringPreferencesKey("effective_profile_state")
    internal val profileSwitchHistoryKey = stringPreferencesKey("profile_switch_history")
    internal val sleepRestoreValuesKey = stringPreferencesKey("sleep_restore_values")
    internal val sleepRestoreGpuValueKey = stringPreferencesKey("sleep_restore_gpu_value")
    internal val sleepRestoreGpuKnownKey = booleanPreferencesKey("sleep_restore_gpu_known")
    internal val sleepRestoreControlsKey = stringPreferencesKey("sleep_restore_controls")
    internal val sleepRestoreDisplayProfileKey = stringPreferencesKey("sleep_restore_display_profile")
    internal val sleepRestoreEffectiveProfileKey = stringPreferencesKey("sleep_restore_effective_profile")

    /** The user's own profiles, by order. */
    val profiles: Flow<List<PerformanceProfile>> = ProfilesFlow(data, this)
    /** Profile ids in display order; empty until the user moves a profile. */
    val displayOrder: Flow<List<String>> = DisplayOrderFlow(data, this)
    val deletedBundledProfileIds: Flow<Set<String>> = DeletedBundledProfileIdsFlow(data, this)
    val appProfileAssignments: Flow<List<AppProfileAssignment>> = AppProfileAssignmentsFlow(data, this)
    val selectedProfileId: Flow<String?> = SelectedProfileIdFlow(data, this)
    val normalSettings: Flow<StoredNormalSettings> = NormalSettingsFlow(data, this)
    val lastValues: Flow<Map<Int, Int>> = ProfileStorageLastValuesFlow(data, this)
    val lastGpuValue: Flow<Int?> = ParsedGpuValueFlow(LastGpuValueFlow(data, this))
    val lastControls: Flow<ProfileControls> = LastControlsFlow(data, this)
    val lastAppliedDisplayProfileId: Flow<String?> = LastAppliedDisplayProfileFlow(data, this)
    val effectiveProfileState: Flow<EffectiveProfileState?> = EffectiveProfileStateFlow(data, this)
    /** Newest first. */
    val profileSwitchHistory: Flow<List<ProfileSwitchHistoryEntry>> = ProfileSwitchHistoryFlow(data, this)
    val sleepRestoreValues: Flow<Map<Int, Int>> = SleepRestoreValuesFlow(data, this)
    val sleepRestoreGpuValue: Flow<Int?> = ParsedSleepGpuValueFlow(SleepRestoreGpuValueFlow(data, this))
    val sleepRestoreGpuKnown: Flow<Boolean> = SleepRestoreGpuKnownFlow(data, this)
    val sleepRestoreControls: Flow<ProfileControls?> = SleepRestoreControlsFlow(data, this)
    val sleepRestoreDisplayProfileId: Flow<String?> = SleepRestoreDisplayProfileFlow(data, this)
    val sleepRestoreEffectiveProfile: Flow<EffectiveProfileState?> = SleepRestoreEffectiveProfileFlow(data, this)

    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        dataStore.edit { block(it) }
    }

    private fun MutablePreferences.storedProfiles() = ProfileStorageCodec.parseProfiles(this[profilesKey])

    private fun MutablePreferences.putProfiles(profiles: List<PerformanceProfile>) {
        this[profilesKey] = ProfileStorageCodec.encodeProfiles(profiles)
    }

    // A null value removes the key, so readers see it as unset.
    private fun <T> MutablePreferences.putOrRemove(key: Preferences.Key<T>, value: T?) {
        if (value == null) remove(key) else this[key] = value
    }

    private fun MutablePreferences.assignments() =
        ProfileStorageCodec.parseAppProfileAssignments(this[appProfileAssignmentsKey])

    private fun MutablePreferences.putAssignments(assignments: List<AppProfileAssignment>) {
        this[appProfileAssignmentsKey] = ProfileStorageCodec.encodeAppProfileAssignments(assignments)
    }

    // --- Profiles ---------------------------------------------------------------

    suspend fun saveDisplayOrder(ids: List<String>) =
        edit { it[displayOrderKey] = ProfileStorageCodec.encodeStringList(ids) }

    /** Stores a new user profile after the others (and after a stored display order). */
    suspend fun createProfile(
        name: String,
        maxFrequencies: Map<Int, Int>,
        gpuMaxFrequencyHz: Int?,
        controls: ProfileControls,
    ): PerformanceProfile {
        lateinit var created: PerformanceProfile
        edit { prefs ->
            val stored = prefs.storedProfiles()
            created = PerformanceProfile(
                id = "user_${UUID.randomUUID()}",
                name = name,
                maxFrequencies = maxFrequencies,
                source = ProfileSource.USER,
                order = (stored.maxOfOrNull { it.order } ?: -1) + 1,
                gpuMaxFrequencyHz = gpuMaxFrequencyHz,
                controls = controls,
            )
            prefs.putProfiles(stored + created)
            // Without a stored order the default one already places the new profile last.
            val order = ProfileStorageCodec.parseStringList(prefs[displayOrderKey])
            if (order.isNotEmpty()) {
                prefs[displayOrderKey] = ProfileStorageCodec.encodeStringList(order + created.id)
            }
        }
        return created
    }

    /** Replaces the stored profile with the same id; false when there is none. */
    suspend fun updateProfile(profile: PerformanceProfile): Boolean {
        var updated = false
        edit { prefs ->
            val stored = prefs.storedProfiles()
            updated = stored.any { it.id == profile.id }
            if (updated) prefs.putProfiles(stored.map { if (it.id == profile.id) profile else it })
        }
        return updated
    }

    /** Removes a user profile, or hides a bundled one (any id not stored here is taken as bundled). */
    suspend fun deleteProfile(id: String) = edit { prefs ->
        val stored = prefs.storedProfiles()
        if (stored.any { it.id == id }) {
            prefs.putProfiles(stored.filterNot { it.id == id })
        } else {
            prefs[deletedBundledProfileIdsKey] = prefs[deletedBundledProfileIdsKey].orEmpty() + id
        }
        prefs[displayOrderKey] = ProfileStorageCodec.encodeStringList(
            ProfileStorageCodec.parseStringList(prefs[displayOrderKey]) - id,
        )
    }

    /**
     * Moves [id] one place up (negative [direction]) or down (positive) in [displayedIds], the
     * order shown now, and stores that order. Nothing moves past either end.
     */
    suspend fun moveProfile(displayedIds: List<String>, id: String, direction: Int) {
        val from = displayedIds.indexOf(id)
        val to = from + direction.sign
        if (from < 0 || to !in displayedIds.indices) return
        saveDisplayOrder(displayedIds.toMutableList().apply { add(to, removeAt(from)) })
    }

    /** Deletes the user's profiles and brings back the bundled ones in their own order. */
    suspend fun resetProfiles() = edit { prefs ->
        prefs.remove(profilesKey)
        prefs.remove(deletedBundledProfileIdsKey)
        prefs.remove(displayOrderKey)
    }

    // --- App assignments ----------------------------------------------------------

    /** Adds the assignment or replaces the one of the same package. */
    suspend fun saveAppProfileAssignment(assignment: AppProfileAssignment) = edit { prefs ->
        prefs.putAssignments(prefs.assignments().filterNot { it.packageName == assignment.packageName } + assignment)
    }

    /** False when the package had no assignment. */
    suspend fun deleteAppProfileAssignment(packageName: String): Boolean {
        var removed = false
        edit { prefs ->
            val assignments = prefs.assignments()
            removed = assignments.any { it.packageName == packageName }
            if (removed) prefs.putAssignments(assignments.filterNot { it.packageName == packageName })
        }
        return removed
    }

    /** Changes the target of the package's Auto Tune assignment; other assignments stay. */
    suspend fun updateAutoTuneTarget(packageName: String, targetFps: Int): ConditionalAutoTuneTargetUpdate {
        lateinit var result: ConditionalAutoTuneTargetUpdate
        edit { prefs ->
            val assignments = prefs.assignments()
            val updated = assignments.any {
                it.packageName == packageName && it.isAutoTune && it.autoTuneTargetFps != targetFps
            }
            val next = if (!updated) assignments else assignments.map {
                if (it.packageName == packageName && it.isAutoTune) it.copy(autoTuneTargetFps = targetFps) else it
            }
            if (updated) prefs.putAssignments(next)
            result = ConditionalAutoTuneTargetUpdate(next, updated)
        }
        return result
    }

    // --- Normal, effective and sleep-restore state ------------------------------------

    suspend fun setSelectedProfileId(profileId: String?) =
        edit { SelectedProfileWriter(profileId, this).write(it) }

    /** Stores the normal settings in one write, so readers never see half of them. */
    suspend fun saveNormalSettings(settings: StoredNormalSettings) = edit { prefs ->
        prefs[lastValuesKey] = ProfileStorageCodec.encodeIntMap(settings.values)
        prefs.putOrRemove(lastGpuValueKey, settings.gpuMaximum?.toString())
        prefs[lastControlsKey] = ProfileStorageCodec.encodeControls(settings.controls)
        LastAppliedDisplayProfileWriter(settings.profileId, this).write(prefs)
    }

    suspend fun saveEffectiveProfileState(state: EffectiveProfileState?) = edit { prefs ->
        prefs.putOrRemove(effectiveProfileStateKey, state?.let(ProfileStorageCodec::encodeEffectiveProfileState))
    }

    /**
     * Keeps what to restore after sleep: the settings in effect before it, whether their GPU value
     * was known, and the effective profile.
     */
    suspend fun saveSleepRestore(
        settings: StoredNormalSettings,
        gpuKnown: Boolean,
        effective: EffectiveProfileState?,
    ) = edit { prefs ->
        prefs[sleepRestoreValuesKey] = ProfileStorageCodec.encodeIntMap(settings.values)
        prefs.putOrRemove(sleepRestoreGpuValueKey, settings.gpuMaximum?.toString())
        prefs[sleepRestoreGpuKnownKey] = gpuKnown
        prefs[sleepRestoreControlsKey] = ProfileStorageCodec.encodeControls(settings.controls)
        prefs.putOrRemove(sleepRestoreDisplayProfileKey, settings.profileId)
        prefs.putOrRemove(
            sleepRestoreEffectiveProfileKey,
            effective?.let(ProfileStorageCodec::encodeEffectiveProfileState),
        )
    }

    suspend fun clearSleepRestore() = edit { prefs ->
        listOf(
            sleepRestoreValuesKey, sleepRestoreGpuValueKey, sleepRestoreGpuKnownKey, sleepRestoreControlsKey,
            sleepRestoreDisplayProfileKey, sleepRestoreEffectiveProfileKey,
        ).forEach { prefs.remove(it) }
    }

    // --- History ------------------------------------------------------------------

    /** Adds the entry and keeps the newest [limit] entries. */
    suspend fun appendProfileSwitchHistory(entry: ProfileSwitchHistoryEntry, limit: Int) = edit { prefs ->
        val stored = ProfileStorageCodec.parseProfileSwitchHistory(prefs[profileSwitchHistoryKey])
        // The entry goes first, so the stable sort keeps it ahead of stored entries of the same
        // instant.
        val entries = (listOf(entry) + stored)
            .sortedWith(ProfileStorageParseHistoryComparator())
            .take(limit.coerceAtLeast(0))
        prefs[profileSwitchHistoryKey] = ProfileStorageCodec.encodeProfileSwitchHistory(entries)
    }

    suspend fun clearProfileSwitchHistory() = edit { it.remove(profileSwitchHistoryKey) }
}
