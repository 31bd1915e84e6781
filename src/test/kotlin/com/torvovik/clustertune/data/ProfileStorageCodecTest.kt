/*
 * Checks ProfileStorageCodec, which turns stored JSON strings into typed values and back. The
 * values are profiles, bundled profiles, app assignments, switch history, string lists, int maps,
 * controls and the effective profile state. No parser is expected to throw. Absent, empty,
 * malformed or wrongly shaped input gives an empty collection, default controls or null. Inside a
 * valid array or object, bad entries are dropped one at a time. Encoding and then parsing keeps
 * every item, and each list comes back in the codec's own order.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.HistoryEventType
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.model.ProfileSource
import com.torvovik.clustertune.model.ProfileSwitchHistoryEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileStorageCodecTest {
    /**
     * The codec is an object, so the tests need no setup.
     */
    private val codec = ProfileStorageCodec

    @Test
    fun missingOrUnreadableValuesParseToTheirDefaults() {
        // A null, an empty string, broken JSON and a bare number each go through every parser.
        listOf(null, "", "{not json", "42").forEach { raw ->
            assertTrue(codec.parseProfiles(raw).isEmpty())
            assertTrue(codec.parseAppProfileAssignments(raw).isEmpty())
            assertTrue(codec.parseProfileSwitchHistory(raw).isEmpty())
            assertTrue(codec.parseStringList(raw).isEmpty())
            assertTrue(codec.parseIntMap(raw).isEmpty())
            assertEquals(ProfileControls(), codec.parseControls(raw))
            assertNull(codec.parseEffectiveProfileState(raw))
        }
        // One bad entry loses only itself.
        assertEquals(listOf("a", "b"), codec.parseStringList("""["a", 1, null, "b"]"""))
        // Only "2":3 survives: "x" is not an integer key, "2" is a string value, and 1.5 is not an
        // integer.
        assertEquals(mapOf(2 to 3), codec.parseIntMap("""{"x": 1, "1": "2", "2": 3, "3": 1.5}"""))
        // The entry with only an ID and the bare number are dropped, while the complete profile
        // reads.
        val profiles = codec.parseProfiles("""[{"id":"u","name":"U","maxFrequencies":{"0":1},"source":"USER"}, {"id":"bad"}, 7]""")
        assertEquals(listOf("u"), profiles.map { it.id })
        // Unknown keys and an unknown event type still read.
        val history = codec.parseProfileSwitchHistory(
            """[{"timestampMillis":1,"profileId":null,"profileName":"n","trigger":"t","eventType":"LATER","extra":0}]""",
        )
        // The unknown event type "LATER" falls back to PROFILE, and the extra key is ignored.
        assertEquals(HistoryEventType.PROFILE, history.single().eventType)
    }

    @Test
    fun listsAreOrderedAndSurviveEncoding() {
        fun profile(id: String, order: Int) = PerformanceProfile(id, id, mapOf(0 to 1000), ProfileSource.USER, order)
        val profiles = listOf(profile("c", 2), profile("a", 0), profile("b", 1))
        // Parsing sorts by order, whatever order the list was encoded in.
        assertEquals(profiles.sortedBy { it.order }, codec.parseProfiles(codec.encodeProfiles(profiles)))

        val assignments = listOf(
            AppProfileAssignment("com.b", "maps", customControls = ProfileControls(gpuGovernor = "g")),
            AppProfileAssignment("com.c", "Camera", autoTuneTargetFps = 60),
            AppProfileAssignment("com.a", "Maps", profileId = "p"),
        )
        // By label with case ignored, then by package.
        val parsed = codec.parseAppProfileAssignments(codec.encodeAppProfileAssignments(assignments))
        // "Maps" and "maps" tie with case ignored, so com.a comes before com.b, and both come
        // after "Camera".
        assertEquals(listOf("com.c", "com.a", "com.b"), parsed.map { it.packageName })
        // Compared as sets: the order changes, but every field of every assignment survives.
        assertEquals(assignments.toSet(), parsed.toSet())

        fun entry(time: Long, name: String) = ProfileSwitchHistoryEntry(time, null, name, "t", HistoryEventType.BOOT, true)
        // Newest first; entries of the same instant keep their stored order.
        val history = listOf(entry(1, "old"), entry(3, "new"), entry(2, "mid1"), entry(2, "mid2"))
        // mid1 and mid2 share timestamp 2 and keep their stored order between new (3) and old (1).
        assertEquals(
            listOf("new", "mid1", "mid2", "old"),
            codec.parseProfileSwitchHistory(codec.encodeProfileSwitchHistory(history)).map { it.profileName },
        )
    }

    @Test
    fun bundledProfilesAreReadOnlyDeletableAndInFileOrder() {
        val bundled = codec.parseBundledProfiles(
            """[{"id":"b2","name":"Two","maxFrequencies":{"0":2},"gpuMaxFrequencyHz":5,"source":"USER"},
               {"id":"b1","name":"One","maxFrequencies":{"0":1}}, {"name":"no id"}]""",
        )
        // A bundled profile's order is its position in the file, and the entry without an ID is
        // dropped.
        assertEquals(listOf("b2" to 0, "b1" to 1), bundled.map { it.id to it.order })
        // The source is forced to BUNDLED even where the file says USER; bundled profiles can be
        // deleted but not edited.
        assertTrue(bundled.all { it.source == ProfileSource.BUNDLED && it.isDeletable && !it.isEditable })
        // The GPU maximum is still read from the file.
        assertEquals(5, bundled.first().gpuMaxFrequencyHz)
        // A null file gives no bundled profiles.
        assertFalse(codec.parseBundledProfiles(null).any())
    }
}
