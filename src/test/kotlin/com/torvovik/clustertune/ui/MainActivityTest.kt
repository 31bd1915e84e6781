/*
 * Launches MainActivity through a Compose rule, on a device that an outer rule installs first, and
 * drives the tuner, profile, apps and settings screens through test tags and semantics. The
 * RuleChain installs the device and resets the shared stores before the compose rule starts the
 * activity, so the view model's first reads see this device and empty stores. Each test acts
 * through clicks, slider actions and text input, then polls with await until the UI or the stores
 * show the result. Where values should reach the device, it reads the device files directly.
 */
package com.torvovik.clustertune.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.MainActivity
import com.torvovik.clustertune.api.AccessDecision
import com.torvovik.clustertune.api.AppAccessStore
import com.torvovik.clustertune.data.ProfileStorage
import com.torvovik.clustertune.data.SettingsStorage
import com.torvovik.clustertune.data.StoredNormalSettings
import com.torvovik.clustertune.model.AppSettings
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.model.TileInteractionBehavior
import com.torvovik.clustertune.stubs.StandInDevice
import com.torvovik.clustertune.stubs.StandInDeviceTree
import com.torvovik.clustertune.ui.TunerScreenTestTags as Tags
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The main app as it starts on the stand-in device: MainActivity, its view model, the screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1600dp")
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These stores open on the same application context the activity uses, so the test can reset
     * them and read back what the UI saved.
     */
    private val profiles = ProfileStorage(app)
    private val settings = SettingsStorage(app)
    private val access = AppAccessStore(app)
    /**
     * Assigned inside the outer rule, before the activity starts.
     */
    private lateinit var device: StandInDevice
    /**
     * This rule launches the activity, so it must run inside the setup rule in the chain below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // The device and clean stores (one per process) come before the activity's first read.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(
        TestRule { base, _ ->
            object : Statement() {
                override fun evaluate() {
                    // The default factory keeps the first application it saw (a static); the view
                    // model must get this test's, whose container reaches this device.
                    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
                    // Each test gets a new device; install also stops the host left by an earlier
                    // device.
                    device = StandInDevice.install(app)
                    runBlocking {
                        profiles.resetProfiles()
                        // Empty normal settings with no profile id, so no profile starts out as
                        // the normal one.
                        profiles.saveNormalSettings(StoredNormalSettings(emptyMap(), null, ProfileControls(), null))
                        profiles.setSelectedProfileId(null)
                        profiles.clearProfileSwitchHistory()
                        settings.update { AppSettings() }
                        // Removes every stored access decision, so only a decision recorded by the
                        // test is present.
                        access.current().forEach { access.remove(it.packageName) }
                    }
                    // The compose rule, and with it the activity launch, runs only from here,
                    // after the device and stores are ready.
                    base.evaluate()
                }
            }
        },
    ).around(compose)

    /**
     * Calls waitForIdle before each check so that pending recompositions settle first; the wait
     * gives up after 10 seconds.
     */
    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Uses onAllNodes so that a missing tag gives false instead of throwing.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    private fun shownIn(tag: String, text: String) =
        compose.onAllNodes(hasAnyAncestor(hasTestTag(tag)) and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Clicks the first match when a tag appears on more than one node.
     */
    private fun click(tag: String) = compose.onAllNodesWithTag(tag)[0].performClick()

    /**
     * Sends a raw slider value; as the comment in the first test notes, raw 0 of a range is the
     * stock minimum.
     */
    private fun setProgress(node: SemanticsNodeInteraction, raw: Float) = node.performSemanticsAction(SemanticsActions.SetProgress) { it(raw) }

    private fun node(policy: String, name: String) = device.read(StandInDeviceTree.policy(policy) + "/$name")

    @Test
    fun tunerShowsTheDeviceAppliesTheEditedValuesOrReportsARefusalAndHistoryListsAnAppliedProfile() {
        // The card for cluster 7 appearing shows that the device's policies have been read.
        await { shown(Tags.cluster(7)) }
        listOf(0, 4, 7).forEach { compose.onNodeWithTag(Tags.cluster(it)).assert(hasAnyDescendant(hasText("Cluster $it"))) }
        listOf("Stock", "Battery", "Balanced", "Manual").forEach { compose.onNodeWithTag(Tags.profileChip(it)).assertExists() }
        // What changes outside the app shows once it is back in front.
        device.write(StandInDeviceTree.policy("policy7") + "/scaling_max_freq", "2112000")
        // Going to STARTED and back to RESUMED mimics leaving the app and returning, which makes
        // it read the value written outside the app.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The 2112000 just written shows as "Now 2.11 GHz".
        await { shownIn(Tags.cluster(7), "Now 2.11 GHz") }

        // policy0 to its fourth step, its minimum to its second (raw 0 of the range is the stock
        // minimum), policy4's governor, the GPU to its third step.
        setProgress(compose.onNodeWithContentDescription("Cluster 0 maximum", substring = true), 4f)
        setProgress(compose.onNodeWithContentDescription("Cluster 0 minimum", substring = true), 2f)
        compose.onNodeWithContentDescription("Cluster 4 governor").performClick()
        compose.onNodeWithText("performance").performClick()
        // The GPU slider is the node inside the GPU card that carries progress range info.
        setProgress(compose.onNode(hasAnyAncestor(hasTestTag(Tags.GPU_CARD)) and SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)), 2f)
        // These labels match the values written below: 1017600 shows as 1.02 GHz and 576000 as 576
        // MHz.
        compose.onNodeWithTag("frequency_max_value_0").assertTextContains("1.02 GHz", substring = true)
        compose.onNodeWithTag("frequency_min_value_0").assertTextContains("576 MHz", substring = true)

        // Writes to this path now fail, and the app reports the failure as "Invalid argument".
        device.fs.failingPaths += StandInDeviceTree.policy("policy0") + "/scaling_max_freq"
        click(Tags.APPLY)
        await { compose.onAllNodes(hasText("Invalid argument", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // After the refusal, policy0's maximum and policy4's governor both keep their old values,
        // so none of the edits from this apply reached those files.
        assertEquals(listOf("1804800", "schedutil"), listOf(node("policy0", "scaling_max_freq"), node("policy4", "scaling_governor")))
        device.fs.failingPaths.clear()
        // The same edits are applied again with the failure cleared.
        click(Tags.APPLY)
        val gpu = StandInDeviceTree.GPU_DEVFREQ + "/max_freq"
        await {
            listOf(node("policy0", "scaling_max_freq"), node("policy0", "scaling_min_freq"), node("policy4", "scaling_governor"), device.read(gpu)) ==
                listOf("1017600", "576000", "performance", "414000000")
        }

        // Tapping a profile chip applies it; the three policy maxima then hold Battery's values.
        click(Tags.profileChip("Battery"))
        await { listOf("policy0", "policy4", "policy7").map { node(it, "scaling_max_freq") } == listOf("1248000", "1401600", "1267200") }
        // The picked profile is the one edited: a bundled one may be moved and deleted, not edited.
        await { listOf(Tags.MOVE_PROFILE_BACK, Tags.RENAME_PROFILE, Tags.DELETE_PROFILE).map(::shown) == listOf(true, false, true) }
        // History lists the newest entry first: Battery at 0, then the Manual apply from the edits
        // above at 1.
        click(Tags.TAB_HISTORY)
        await { shownIn(Tags.historyEntry(0), "Battery") }
        assertTrue(shownIn(Tags.historyEntry(1), "Manual"))
    }

    @Test
    fun profileIsCreatedRenamedMovedAndDeleted() {
        await { shown(Tags.profileChip("Balanced")) }
        click(Tags.NEW_PROFILE)
        compose.onNodeWithTag(Tags.PROFILE_NAME_FIELD).performTextInput("Mine")
        click(Tags.PROFILE_NAME_CONFIRM)
        await { shown(Tags.profileChip("Mine")) }
        // A name names one profile: a second "Mine" is refused and nothing is stored.
        click(Tags.NEW_PROFILE)
        compose.onNodeWithTag(Tags.PROFILE_NAME_FIELD).performTextInput("Mine")
        click(Tags.PROFILE_NAME_CONFIRM)
        await { compose.onAllNodes(hasText("A profile named Mine already exists")).fetchSemanticsNodes().isNotEmpty() }
        // Only profiles the user created are stored here, so the refused duplicate leaves exactly
        // one "Mine".
        assertEquals(listOf("Mine"), runBlocking { profiles.profiles.first() }.map { it.name })
        // Editing acts on the profile last picked.
        click(Tags.profileChip("Mine"))
        // Renaming acts on the selected profile, so the test waits until the pick is stored and
        // the rename control is shown.
        await { runBlocking { profiles.selectedProfileId.first() } != null && shown(Tags.RENAME_PROFILE) }
        click(Tags.RENAME_PROFILE)
        compose.onNodeWithTag(Tags.PROFILE_NAME_FIELD).performTextReplacement("Ours")
        click(Tags.PROFILE_NAME_CONFIRM)
        await { shown(Tags.profileChip("Ours")) && !shown(Tags.profileChip("Mine")) }
        click(Tags.RENAME_PROFILE)
        compose.onNodeWithTag(Tags.PROFILE_NAME_FIELD).performTextReplacement("Balanced")
        click(Tags.PROFILE_NAME_CONFIRM)
        // Renaming to the bundled name Balanced is refused just as a duplicate new name is.
        await { compose.onAllNodes(hasText("A profile named Balanced already exists")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("Ours"), runBlocking { profiles.profiles.first() }.map { it.name })

        // The left edge in root coordinates gives a chip's place in the row.
        fun left(name: String) = compose.onNodeWithTag(Tags.profileChip(name)).fetchSemanticsNode().boundsInRoot.left
        assertTrue(left("Balanced") < left("Ours"))
        // Moving the selected profile back puts Ours ahead of Balanced.
        click(Tags.MOVE_PROFILE_BACK)
        await { left("Ours") < left("Balanced") }

        click(Tags.DELETE_PROFILE)
        // Deletion happens only after the confirm dialog.
        click(Tags.CONFIRM_REMOVE)
        await { !shown(Tags.profileChip("Ours")) }
        assertEquals(emptyList<String>(), runBlocking { profiles.profiles.first() }.map { it.name })
    }

    @Test
    fun appAssignmentIsSetAndRemoved() {
        val game = ComponentName("com.example.game", "com.example.game.Main")
        // Registers a package with a launcher activity, so the Apps tab lists it under the label
        // "Game".
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply {
                packageName = game.packageName
                applicationInfo = ApplicationInfo().apply { packageName = game.packageName; nonLocalizedLabel = "Game" }
            })
            addActivityIfNotPresent(game)
            addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        await { shown(Tags.profileChip("Battery")) }
        click(Tags.TAB_APPS)
        await { shown(Tags.appRow(game.packageName)) }
        click(Tags.appRow(game.packageName))
        // The assignment option is tagged by profile id, and its row then shows the profile name.
        click(Tags.assignmentProfile("bundled_standin_battery"))
        await { runBlocking { profiles.appProfileAssignments.first() }.any { it.profileId == "bundled_standin_battery" } }
        await { shownIn(Tags.appRow(game.packageName), "Battery") }

        click(Tags.appRow(game.packageName))
        click(Tags.APP_ASSIGNMENT_REMOVE)
        click(Tags.CONFIRM_REMOVE)
        await { runBlocking { profiles.appProfileAssignments.first() }.isEmpty() }
        // After the assignment is removed, the app's row stays, shown exactly once.
        await { compose.onAllNodesWithTag(Tags.appRow(game.packageName)).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun settingsTurnAutoTuneOnAllowDenyAndRemoveAnAppsAccessAndPickTileTapAndExecutionMethod() {
        // Records an ALLOWED decision before launch, so the settings screen lists the caller with
        // its switch on.
        runBlocking { access.decide("com.example.caller", "Caller", AccessDecision.ALLOWED) }
        // The first stored decision, or null once none is left.
        fun decision() = runBlocking { access.current() }.firstOrNull()?.decision
        await { shown(Tags.SETTINGS) }
        click(Tags.SETTINGS)
        click(SettingsScreenTestTags.AUTO_TUNE)
        await { runBlocking { settings.settings.first() }.autoTuneEnabled }

        val switch = SettingsScreenTestTags.appAccessSwitch("com.example.caller")
        await { shown(switch) }
        // Each click on the switch flips the stored decision between DENIED and ALLOWED.
        click(switch)
        await { decision() == AccessDecision.DENIED }
        click(switch)
        await { decision() == AccessDecision.ALLOWED }
        click(SettingsScreenTestTags.appAccessRemove("com.example.caller"))
        await { decision() == null && !shown(switch) }

        // Opens the option list for the tag, then picks the entry by its visible text.
        fun pick(tag: String, option: String) { click(tag); compose.onNodeWithText(option).performClick() }
        pick(SettingsScreenTestTags.TILE_BEHAVIOR, "Open app")
        pick(SettingsScreenTestTags.EXECUTION_METHOD, "PServer")
        // Picking "PServer" stores the method id "pserver-stdout".
        await { runBlocking { settings.settings.first() }.let { it.tileInteractionBehavior == TileInteractionBehavior.OPEN_APP && it.privilegedExecutionMethodId == "pserver-stdout" } }
        // Back to none, so the resolver reaches the stand-in's method again.
        pick(SettingsScreenTestTags.EXECUTION_METHOD, "Not selected")
        await { runBlocking { settings.settings.first() }.privilegedExecutionMethodId == null }
    }
}
