package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.EffectiveProfileState
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.model.ProfileSource
import com.torvovik.clustertune.model.ProfileSwitchHistoryEntry
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * The JSON form of each value kept in [ProfileStorage]. A missing or unreadable value parses to
 * its empty default, and an unreadable entry of a list is skipped, so one bad entry loses only
 * itself.
 */
internal object ProfileStorageCodec {
    // Unknown keys and unknown enum names are ignored, so data written by other versions still
    // reads.
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    private val assignmentOrder =
        ProfileStorageParseAssignmentsComparator().then(AppPackageNameComparator())

    private fun element(raw: String?): JsonElement? =
        raw?.let { runCatching { json.parseToJsonElement(it) }.getOrNull() }

    private fun <T> decode(serializer: KSerializer<T>, element: JsonElement?): T? =
        element?.let { runCatching { json.decodeFromJsonElement(serializer, it) }.getOrNull() }

    private fun <T> decodeList(serializer: KSerializer<T>, raw: String?): List<T> =
        (element(raw) as? JsonArray).orEmpty().mapNotNull { decode(serializer, it) }

    private fun <T> encodeList(serializer: KSerializer<T>, values: List<T>): String =
        json.encodeToString(ListSerializer(serializer), values)

    fun parseProfiles(raw: String?): List<PerformanceProfile> =
        decodeList(PerformanceProfile.serializer(), raw).sortedWith(ProfileStorageParseProfilesComparator())

    fun encodeProfiles(profiles: List<PerformanceProfile>): String =
        encodeList(PerformanceProfile.serializer(), profiles)

    /**
     * The bundled profiles of one SoC (`assets/bundled_profiles/<soc>.json`): an array of profile
     * objects without a source, in display order. They come out bundled (so read-only) and deletable.
     */
    fun parseBundledProfiles(raw: String?): List<PerformanceProfile> =
        (element(raw) as? JsonArray).orEmpty()
            .mapNotNull { entry ->
                val bundled = (entry as? JsonObject)?.plus("source" to JsonPrimitive(ProfileSource.BUNDLED.name))
                decode(PerformanceProfile.serializer(), bundled?.let(::JsonObject))
            }
            .mapIndexed { index, profile -> profile.copy(order = index, isDeletable = true) }

    fun parseStringList(raw: String?): List<String> =
        (element(raw) as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }

    fun encodeStringList(values: List<String>): String = encodeList(String.serializer(), values)

    /** Keys and values must both be integers; other entries are skipped. */
    fun parseIntMap(raw: String?): Map<Int, Int> =
        (element(raw) as? JsonObject).orEmpty().mapNotNull { (key, value) ->
            val number = (value as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
            key.toIntOrNull()?.let { id -> number?.let { id to it } }
        }.toMap()

    fun encodeIntMap(values: Map<Int, Int>): String =
        json.encodeToString(MapSerializer(Int.serializer(), Int.serializer()), values)

    fun parseControls(raw: String?): ProfileControls =
        decode(ProfileControls.serializer(), element(raw)) ?: ProfileControls()

    fun encodeControls(controls: ProfileControls): String =
        json.encodeToString(ProfileControls.serializer(), controls)

    /** Sorted by label, case ignored, then by package. */
    fun parseAppProfileAssignments(raw: String?): List<AppProfileAssignment> =
        decodeList(AppProfileAssignment.serializer(), raw).sortedWith(assignmentOrder)

    fun encodeAppProfileAssignments(assignments: List<AppProfileAssignment>): String =
        encodeList(AppProfileAssignment.serializer(), assignments.sortedWith(assignmentOrder))

    fun parseEffectiveProfileState(raw: String?): EffectiveProfileState? =
        decode(EffectiveProfileState.serializer(), element(raw))

    fun encodeEffectiveProfileState(state: EffectiveProfileState): String =
        json.encodeToString(EffectiveProfileState.serializer(), state)

    /** Newest first. */
    fun parseProfileSwitchHistory(raw: String?): List<ProfileSwitchHistoryEntry> =
        decodeList(ProfileSwitchHistoryEntry.serializer(), raw).sortedWith(ProfileStorageParseHistoryComparator())

    fun encodeProfileSwitchHistory(entries: List<ProfileSwitchHistoryEntry>): String =
        encodeList(ProfileSwitchHistoryEntry.serializer(), entries)
}
