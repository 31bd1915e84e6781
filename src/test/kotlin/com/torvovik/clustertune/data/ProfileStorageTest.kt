/*
 * Round-trips each value of ProfileStorage and SettingsStorage by calling its write method and
 * reading it back with first() on its Flow. Profiles get an order when created. A separate display
 * order and a set of deleted bundled IDs are kept alongside them. App assignments are keyed by
 * package, so saving the same package again replaces the entry. Saving normal settings also
 * updates the last-applied flows, and a sleep-restore snapshot is saved and cleared as one unit.
 * History is capped and kept newest first. Settings are read back through a second
 * SettingsStorage, so the check covers what was written, not what one instance holds.
 */
package com.torvovik.clustertune.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.EffectiveProfileSource
import com.torvovik.clustertune.model.EffectiveProfileState
import com.torvovik.clustertune.model.HistoryEventType
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.model.ProfileSource
import com.torvovik.clustertune.model.ProfileSwitchHistoryEntry
import com.torvovik.clustertune.model.TileInteractionBehavior
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each stored value survives a write and a read through the store's flows. */
@RunWith(RobolectricTestRunner::class)
class ProfileStorageTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val storage = ProfileStorage(context)
    /**
     * Shared controls: a minimum for policy 0, a governor for policy 4 and a GPU governor, so
     * every field is filled.
     */
    private val controls = ProfileControls(mapOf(0 to 300000), mapOf(4 to "performance"), "msm-adreno-tz")

    // The store is one per process, so other tests' values may still be in it.
    @Before
    fun clear() = runBlocking {
        // resetProfiles removes user profiles and deleted bundled IDs; history and each assignment
        // are cleared separately.
        storage.resetProfiles()
        storage.clearProfileSwitchHistory()
        storage.appProfileAssignments.first().forEach { storage.deleteAppProfileAssignment(it.packageName) }
    }

    @Test
    fun profilesOrderAndAssignmentsRoundTrip() = runBlocking {
        // createProfile returns the stored profile with its new ID, its USER source and the next
        // order.
        val first = storage.createProfile("First", mapOf(0 to 1000), 400, controls)
        val second = storage.createProfile("Second", mapOf(0 to 2000), null, ProfileControls())
        assertEquals(listOf(first, second), storage.profiles.first())
        // Orders follow creation: 0, then 1.
        assertEquals(ProfileSource.USER to listOf(0, 1), first.source to listOf(first.order, second.order))
        // Updating an existing ID returns true and changes only the fields of the copy.
        assertTrue(storage.updateProfile(second.copy(gpuMaxFrequencyHz = 500)))
        assertEquals(listOf("First" to 400, "Second" to 500), storage.profiles.first().map { it.name to it.gpuMaxFrequencyHz })

        // Moving second.id by -1 swaps it with the item before it in the given order.
        storage.moveProfile(listOf("bundled", first.id, second.id), second.id, -1)
        assertEquals(listOf("bundled", second.id, first.id), storage.displayOrder.first())
        // Moving the first item up leaves the order unchanged.
        storage.moveProfile(listOf("bundled", second.id, first.id), "bundled", -1)
        assertEquals(listOf("bundled", second.id, first.id), storage.displayOrder.first())
        // A profile created with a stored order goes last in it; a deleted one leaves it.
        val third = storage.createProfile("Third", emptyMap(), null, ProfileControls())
        // Deleting the bundled ID records it as deleted instead of removing a stored profile.
        storage.deleteProfile("bundled")
        storage.deleteProfile(first.id)
        assertEquals(setOf("bundled"), storage.deletedBundledProfileIds.first())
        // The deleted IDs leave the display order; third, created after the order was stored,
        // comes last.
        assertEquals(listOf(second.id, third.id), storage.displayOrder.first())
        assertEquals(listOf(second.id, third.id), storage.profiles.first().map { it.id })
        storage.resetProfiles()
        // Reset empties both the profiles and the deleted bundled IDs.
        assertTrue(storage.profiles.first().isEmpty() && storage.deletedBundledProfileIds.first().isEmpty())

        val game = AppProfileAssignment("com.game", "Game", autoTuneTargetFps = 60)
        val maps = AppProfileAssignment("com.maps", "Maps", customMaxFrequencies = mapOf(0 to 1000), customControls = controls)
        storage.saveAppProfileAssignment(maps)
        storage.saveAppProfileAssignment(game)
        // Saving com.maps again replaces its entry instead of adding a second one.
        storage.saveAppProfileAssignment(maps.copy(customGpuMaxFrequencyHz = 300))
        // Listed by label: Game before Maps, whatever the save order.
        assertEquals(listOf(game, maps.copy(customGpuMaxFrequencyHz = 300)), storage.appProfileAssignments.first())
        // updated is true for com.game, which has an Auto Tune target, and false for com.maps,
        // which has none.
        assertTrue(storage.updateAutoTuneTarget("com.game", 90).updated)
        assertFalse(storage.updateAutoTuneTarget("com.maps", 90).updated)
        // The first entry is com.game, now at 90 FPS.
        assertEquals(90, storage.appProfileAssignments.first().first().autoTuneTargetFps)
        assertTrue(storage.deleteAppProfileAssignment("com.game"))
        // Deleting an absent package returns false.
        assertFalse(storage.deleteAppProfileAssignment("com.game"))
        assertEquals(listOf("com.maps"), storage.appProfileAssignments.first().map { it.packageName })
    }

    @Test
    fun normalSleepEffectiveHistoryAndSettingsRoundTrip() = runBlocking {
        // Normal settings hold per-policy maximums, a GPU maximum, controls and the ID of the
        // applied profile.
        val normal = StoredNormalSettings(mapOf(0 to 1000, 4 to 2000), 500, controls, "profile")
        storage.saveNormalSettings(normal)
        storage.setSelectedProfileId("selected")
        assertEquals(normal, storage.normalSettings.first())
        // One save of normal settings also feeds the last-values, last-GPU, last-controls and
        // last-applied-profile flows; the selected profile ID is stored separately.
        assertEquals(listOf(normal.values, normal.gpuMaximum, normal.controls, normal.profileId, "selected"), listOf(
            storage.lastValues.first(), storage.lastGpuValue.first(), storage.lastControls.first(),
            storage.lastAppliedDisplayProfileId.first(), storage.selectedProfileId.first(),
        ))
        // Null fields are stored as null and do not keep the earlier values.
        storage.saveNormalSettings(normal.copy(gpuMaximum = null, profileId = null))
        storage.setSelectedProfileId(null)
        assertEquals(normal.copy(gpuMaximum = null, profileId = null), storage.normalSettings.first())
        assertNull(storage.selectedProfileId.first())

        val effective = EffectiveProfileState("p", "P", EffectiveProfileSource.APP, listOf("com.game"))
        storage.saveEffectiveProfileState(effective)
        assertEquals(effective, storage.effectiveProfileState.first())

        // The snapshot is split across separate flows; whether the GPU value is known is its own
        // flag, apart from the value.
        storage.saveSleepRestore(normal, gpuKnown = true, effective = effective)
        assertEquals(listOf(normal.values, 500, true, controls, "profile", effective), listOf(
            storage.sleepRestoreValues.first(), storage.sleepRestoreGpuValue.first(), storage.sleepRestoreGpuKnown.first(),
            storage.sleepRestoreControls.first(), storage.sleepRestoreDisplayProfileId.first(),
            storage.sleepRestoreEffectiveProfile.first(),
        ))
        storage.clearSleepRestore()
        // After clearing, the values are empty and the known flag is false.
        assertTrue(storage.sleepRestoreValues.first().isEmpty() && !storage.sleepRestoreGpuKnown.first())
        // The elvis operator makes one assertNull cover both the effective profile and the GPU
        // value.
        assertNull(storage.sleepRestoreEffectiveProfile.first() ?: storage.sleepRestoreGpuValue.first())

        // The newest entries are kept, newest first.
        (1L..4L).forEach {
            storage.appendProfileSwitchHistory(ProfileSwitchHistoryEntry(it, "p$it", "P$it", "test", HistoryEventType.APP), limit = 3)
        }
        assertEquals(listOf(4L, 3L, 2L), storage.profileSwitchHistory.first().map { it.timestampMillis })
        storage.clearProfileSwitchHistory()
        assertTrue(storage.profileSwitchHistory.first().isEmpty())

        val settings = SettingsStorage(context)
        // update takes a transform of the current settings; the accent color has its own setter.
        settings.update { it.copy(profileSwitchHistoryLimit = 5, tileInteractionBehavior = TileInteractionBehavior.SHOW_DIALOG) }
        settings.setCustomAccentColor(0x123456)
        // A new SettingsStorage reads the persisted values, so nothing comes from the first
        // instance's memory.
        val read = SettingsStorage(context).settings.first()
        assertEquals(listOf(5, TileInteractionBehavior.SHOW_DIALOG, 0x123456), listOf(
            read.profileSwitchHistoryLimit, read.tileInteractionBehavior, read.customAccentColor,
        ))
    }
}
