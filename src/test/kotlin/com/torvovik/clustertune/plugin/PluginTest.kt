package com.torvovik.clustertune.plugin

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.R
import com.torvovik.clustertune.api.AccessDecision
import com.torvovik.clustertune.api.ExternalApiRequests
import com.torvovik.clustertune.api.decide
import com.torvovik.clustertune.api.idleUntil
import com.torvovik.clustertune.api.installApiDevice
import com.torvovik.clustertune.plugin.PluginAction.Companion.KEY_ARG
import com.torvovik.clustertune.plugin.PluginAction.Companion.KEY_HOST
import com.torvovik.clustertune.plugin.PluginAction.Companion.KEY_KEY
import com.torvovik.clustertune.plugin.PluginAction.Companion.KEY_METHOD
import com.torvovik.clustertune.plugin.PluginAction.Companion.KEY_VERSION
import com.torvovik.clustertune.stubs.StandInDeviceTree.policy
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Locale/Tasker plug-in as an automation app uses it: its editor for a result, then firing the saved action. */
@RunWith(RobolectricTestRunner::class)
class PluginTest {
    /**
     * The empty rule launches no activity of its own; activities come from Robolectric, and the
     * rule only lets the tests find, wait for and click Compose nodes in whichever one is shown.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new test instance per test, so each test installs its own device; the access
     * store outlives the instance, which is why forgetHost resets it.
     */
    private val device = installApiDevice(app)

    // The access store is one per process: each test starts with no entry (and no key) for HOST.
    @Before
    fun forgetHost() = decide(app, HOST, "Automation", null)

    /**
     * Returns the raw text of the CPU0 ceiling file, so assertions compare strings such as
     * "1804800".
     */
    private fun cpu0Max() = device.read(policy("policy0") + "/scaling_max_freq")

    /** Started for a result by [HOST], which Android names as the calling package. */
    private fun editor(): Activity {
        // The Locale edit action is what automation apps send to open a plug-in's editor.
        val controller = Robolectric.buildActivity(PluginEditActivity::class.java, Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING"))
        // The calling package is set before setup() runs the lifecycle, so the activity already
        // sees HOST as its caller when it builds its screen.
        shadowOf(controller.get()).setCallingPackage(HOST)
        return controller.setup().get()
    }

    /**
     * Polls the semantics tree for up to 10 seconds until at least one node carries the text;
     * onNodeWithText alone would fail at once if that node were not composed yet.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Fires [action] as Tasker does; returns the broadcast's result code and the variables of the completion intent. */
    private fun fire(action: PluginAction): Pair<Int, Bundle> {
        // The action's string pairs become the Bundle a host would store and send back when
        // firing.
        val bundle = Bundle().apply { action.toBundleValues().forEach(::putString) }
        // The completion is limited to HOST's package; its URI form travels under Tasker's
        // completion extra so the receiver can report back.
        val completion = Intent("com.example.automation.DONE").setPackage(HOST)
        val intent = Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
            .setClassName(app, PluginFireReceiver::class.java.name)
            .putExtra(EXTRA_BUNDLE, bundle)
            .putExtra(TaskerExtensions.COMPLETION_INTENT, completion.toUri(Intent.URI_INTENT_SCHEME))
        // Stays null until the final receiver of the ordered broadcast runs, and idleUntil polls
        // on exactly that.
        var code: Int? = null
        val result = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                code = resultCode
            }
        }
        // With a final receiver given, resultCode there is whatever the fire receiver left after
        // the ordered delivery.
        app.sendOrderedBroadcast(intent, null, result, null, 0, null, null)
        idleUntil { code != null }
        // Robolectric records every sent broadcast; taking the last one with the completion action
        // picks this firing's reply when a test fires twice.
        val done = shadowOf(app).broadcastIntents.last { it.action == completion.action }
        // The completion must carry the same result code as the ordered broadcast.
        assertEquals(code, done.getIntExtra(TaskerExtensions.RESULT_CODE, 0))
        return code!! to done.getBundleExtra(TaskerExtensions.VARIABLES)!!
    }

    @Test
    fun editorReturnsTheActionBundleToAnAllowedHost() {
        decide(app, HOST, "Automation", AccessDecision.ALLOWED)
        val activity = editor()
        waitForText("Battery")
        // Selecting the Battery profile and then saving produces the result checked below.
        compose.onNodeWithText("Battery").performScrollTo().performClick()
        compose.onNodeWithText(app.getString(R.string.plugin_save)).performScrollTo().performClick()
        idleUntil { activity.isFinishing }
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val bundle = result.resultIntent.getBundleExtra(EXTRA_BUNDLE)!!
        // The expected key is whatever the access store holds for HOST after the save; the saved
        // bundle must carry exactly that key.
        val key = runBlocking { ExternalApiRequests.container(app).appAccess.current() }.single { it.packageName == HOST }.pluginKey!!
        // PluginAction.from rebuilds the action from the bundle's string entries, so equality
        // checks method, profile id, host and key together.
        assertEquals(PluginAction("profile.apply", "bundled_standin_battery", HOST, key), PluginAction.from(bundle.keySet().associateWith(bundle::getString)))
        assertEquals("Apply profile: Battery", result.resultIntent.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"))
        // Asks the host to wait up to 15,000 ms for the completion and names the variables the
        // action may set.
        assertEquals(15_000, result.resultIntent.getIntExtra(TaskerExtensions.REQUESTED_TIMEOUT, 0))
        assertArrayEquals(PluginVariables.RELEVANT, result.resultIntent.getStringArrayExtra(TaskerExtensions.RELEVANT_VARIABLES))
    }

    @Test
    fun editorTellsADeniedHostAndCancels() {
        decide(app, HOST, "Automation", AccessDecision.DENIED)
        val activity = editor()
        waitForText(app.getString(R.string.plugin_host_denied, "Automation"))
        compose.onNodeWithText(app.getString(R.string.action_cancel)).performClick()
        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // A denied host gets no plug-in key at all, not just a cancelled editor.
        assertNull(runBlocking { ExternalApiRequests.container(app).appAccess.current() }.single { it.packageName == HOST }.pluginKey)
    }

    @Test
    fun firingTheSavedActionAppliesTheProfileAndAWrongKeyIsRefused() {
        decide(app, HOST, "Automation", AccessDecision.ALLOWED)
        val key = runBlocking { ExternalApiRequests.container(app).appAccess.pluginKey(HOST) }!!
        val action = PluginAction("profile.apply", "bundled_standin_battery", HOST, key)

        // A key that differs from the stored one is refused as access_denied, the message is
        // mirrored into Tasker's error variable, and the CPU0 ceiling stays at 1804800.
        val (refusedCode, refused) = fire(action.copy(key = "not-$key"))
        assertEquals(TaskerExtensions.RESULT_CODE_FAILED, refusedCode)
        assertEquals(listOf("false", "access_denied"), listOf(refused.getString(PluginVariables.OK), refused.getString(PluginVariables.CODE)))
        assertTrue(refused.getString(PluginVariables.MESSAGE)!!.startsWith("This action was set up before Automation's access was reset."))
        assertEquals(refused.getString(PluginVariables.MESSAGE), refused.getString(TaskerExtensions.VARIABLE_ERROR_MESSAGE))
        assertEquals("1804800", cpu0Max())

        // With the right key the Battery profile applies, the CPU0 ceiling drops from 1804800 to
        // 1248000, and the JSON data names the applied profile.
        val (code, variables) = fire(action)
        assertEquals(TaskerExtensions.RESULT_CODE_OK, code)
        assertEquals(listOf("true", "ok", ""), listOf(PluginVariables.OK, PluginVariables.CODE, PluginVariables.MESSAGE).map(variables::getString))
        val data = Json.parseToJsonElement(variables.getString(PluginVariables.DATA)!!).jsonObject
        assertEquals("bundled_standin_battery", data["profile"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        assertEquals("1248000", cpu0Max())
    }

    @Test
    fun firingSetValuesWithTheEditorsExampleApplies() {
        decide(app, HOST, "Automation", AccessDecision.ALLOWED)
        val key = runBlocking { ExternalApiRequests.container(app).appAccess.pluginKey(HOST) }!!
        // The argument is the text after "e.g. " in the editor's own description, so the test
        // fails if the example the editor shows stops being accepted.
        val example = app.getString(R.string.plugin_method_set_values_description).substringAfter("e.g. ")
        val (code, variables) = fire(PluginAction("tuning.set", example, HOST, key))
        assertEquals(variables.getString(PluginVariables.MESSAGE), TaskerExtensions.RESULT_CODE_OK, code)
        // 1800 MHz snaps down to the driver's step below it.
        assertEquals("1708800", cpu0Max())
    }

    @Test
    fun pluginActionFromRejectsIncompleteBundlesAndCompletionsToItselfAreRefused() {
        // toBundleValues yields a map, so entries can be removed or overridden one at a time
        // below.
        val full = PluginAction("profile.apply", "Battery", HOST, "k").toBundleValues()
        assertEquals(PluginAction("profile.apply", "Battery", HOST, "k"), PluginAction.from(full))
        // from yields null when any of the five keys is missing, when the version is not the
        // expected one, when the method is not offered to the plug-in, as with device.get, or when
        // the argument is blank; state.get is accepted and its argument dropped even though the
        // map still holds "Battery".
        for (missing in listOf(KEY_VERSION, KEY_METHOD, KEY_ARG, KEY_HOST, KEY_KEY)) assertNull(missing, PluginAction.from(full - missing))
        assertNull(PluginAction.from(full + (KEY_VERSION to "2")))
        assertNull(PluginAction.from(full + (KEY_METHOD to "device.get")))
        assertNull(PluginAction.from(full + (KEY_ARG to "  ")))
        assertEquals(PluginAction("state.get", null, HOST, "k"), PluginAction.from(full + (KEY_METHOD to "state.get")))

        // A completion target is accepted only when it names another package and has no selector;
        // one aimed back at this app, through the second or the third argument, or naming no
        // package at all, is refused.
        val own = "com.torvovik.clustertune"
        assertTrue(isSafeCompletionTarget(own, HOST, null, hasSelector = false))
        assertFalse(isSafeCompletionTarget(own, own, null, hasSelector = false))
        assertFalse(isSafeCompletionTarget(own, null, null, hasSelector = false))
        assertFalse(isSafeCompletionTarget(own, null, own, hasSelector = false))
        assertFalse(isSafeCompletionTarget(own, HOST, null, hasSelector = true))
    }

    /**
     * HOST stands for the automation app in every test; EXTRA_BUNDLE is the extra under which
     * Locale-style hosts pass the stored action.
     */
    private companion object {
        const val HOST = "com.example.automation"
        const val EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"
    }
}
