package com.torvovik.clustertune.api

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.R
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime
import com.torvovik.clustertune.autotune.AdaptiveTuneTermination
import com.torvovik.clustertune.cli.CliLauncher
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.stubs.StandInDeviceTree.policy
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/** Other apps' calls through ContentResolver.call, with the access prompt, on the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class ClusterTuneApiProviderTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val device = installApiDevice(app)
    private val uri = Uri.parse("content://com.torvovik.clustertune.api")
    private val store get() = ExternalApiRequests.container(app).appAccess

    @Before
    fun setUp() {
        installApp(app, CALLER, "Caller")
        // Maps the uid to the caller's package and makes it the Binder calling uid, which is how
        // the provider tells who called. The refusal test later switches to a uid that has no
        // package.
        shadowOf(app.packageManager).setPackagesForUid(CALLER_UID, CALLER)
        ShadowBinder.setCallingUid(CALLER_UID)
        AppAccessRequests.clear()
        decide(app, CALLER, "Caller", null)
    }

    /**
     * The provider is created only by this call, so each test starts it at the point its checks
     * need. The launcher test plants its old file before calling it.
     */
    private fun start() = Robolectric.setupContentProvider(ClusterTuneApiProvider::class.java, uri.authority)

    /**
     * Refusals come back as bundles too, with ok false plus a code or message, so a null reply
     * fails the test here.
     */
    private fun call(method: String, arg: String? = null): Bundle = app.contentResolver.call(uri, method, arg, null)!!

    private fun cpu0Max() = device.read(policy("policy0") + "/scaling_max_freq")

    @Test
    fun unknownCallerIsAskedAndServedOnceAllowedInTheDialog() {
        start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        var reply: Bundle? = null
        // The call blocks until access is decided, so it runs on its own thread while this thread
        // drives the notification and the dialog. reply is read only after that thread has ended.
        val caller = thread { reply = call("profile.apply", "battery") }
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val asked = notifications.allNotifications.single().extras
        assertEquals("Caller wants to control ClusterTune", asked.getString(Notification.EXTRA_TITLE))
        // Still policy0's stock ceiling: nothing is applied while the request waits.
        assertEquals("1804800", cpu0Max())

        // The dialog is built from the intent the provider started, so it opens on that same
        // request.
        Robolectric.buildActivity(AppAccessRequestActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        compose.onNodeWithText("Allow Caller?").assertExists()
        compose.onNodeWithText(app.getString(R.string.access_allow)).performClick()
        idleUntil { !caller.isAlive }
        assertEquals(true to "ok", reply!!.getBoolean("ok") to reply!!.getString("code"))
        // 1248000 is policy0's ceiling in the battery profile, so the waiting call was carried out
        // after the allow.
        assertEquals("1248000", cpu0Max())
        assertEquals(AccessDecision.ALLOWED, runBlocking { store.current() }.single { it.packageName == CALLER }.decision)
        val history = runBlocking { ExternalApiRequests.container(app).profileStorage.profileSwitchHistory.first() }
        assertNotNull(history.find { it.profileName == "App access allowed" && it.trigger == "Caller ($CALLER)" })
        assertNotNull(history.find { it.profileName == "Battery" && it.trigger == "External API · Caller" })
        // The prompt's notification is gone once the request has been answered.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun allowedCallerIsServedAndDeniedOrUnidentifiedOnesAreRefused() {
        start()
        decide(app, CALLER, "Caller", AccessDecision.ALLOWED)
        val served = call("state.get")
        assertEquals(true, served.getBoolean("ok"))
        assertTrue(served.getString("data")!!, served.getString("data")!!.contains("\"execution_method\":\"standin\""))
        assertNotNull(runBlocking { store.current() }.single { it.packageName == CALLER }.lastUsedAtMillis)
        // For an allowed caller, query is unsupported. For the denied caller below, the same query
        // fails with SecurityException, so access is checked before the method itself.
        assertThrows(UnsupportedOperationException::class.java) { app.contentResolver.query(uri, null, null, null, null) }

        decide(app, CALLER, "Caller", AccessDecision.DENIED)
        val refused = call("profile.apply", "battery")
        assertEquals(false to "access_denied", refused.getBoolean("ok") to refused.getString("code"))
        assertEquals("1804800", cpu0Max())
        assertThrows(SecurityException::class.java) { app.contentResolver.query(uri, null, null, null, null) }

        // A uid with no package registered cannot be identified. The call is refused with a
        // message, and no dialog is started for it.
        ShadowBinder.setCallingUid(CALLER_UID + 1)
        assertEquals("ClusterTune could not identify the calling app", call("state.get").getString("message"))
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun changesAreNotifiedOnTheContentUris() = runBlocking {
        start()
        decide(app, CALLER, "Caller", AccessDecision.ALLOWED)
        val seen = CopyOnWriteArraySet<Uri>()
        app.contentResolver.registerContentObserver(uri, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean, changed: Uri?) {
                changed?.let(seen::add)
            }
        })
        val container = ExternalApiRequests.container(app)
        // The observers start with the provider, and a change they read as their first value is no
        // news; so each change is made again until one is seen.
        suspend fun notifies(expected: Uri, change: suspend (Int) -> Unit) {
            // Up to five attempts, waiting up to two seconds after each. The attempt number makes
            // each change differ from the one before. For example, profile.apply uses balanced on
            // odd attempts and battery on even ones, so a repeat is never a no-op.
            val seenOnce = (1..5).any { attempt ->
                change(attempt)
                withTimeoutOrNull(2_000) { while (expected !in seen) delay(10) } != null
            }
            assertTrue("$expected in $seen", seenOnce)
        }
        notifies(ExternalApiChanges.TUNING_URI) { call("profile.apply", if (it % 2 == 0) "battery" else "balanced") }
        notifies(ExternalApiChanges.PROFILE_URI) { container.profileStorage.createProfile("Mine $it", mapOf(0 to 1017600), null, ProfileControls()) }
        notifies(ExternalApiChanges.APP_URI) {
            container.repository.saveAppProfileAssignment(AppProfileAssignment(packageName = "com.example.game$it", appLabel = "Game", profileId = "virtual_stock"))
        }
        notifies(ExternalApiChanges.STATE_URI) {
            // Beginning and then stopping a session changes the runtime state, which is what the
            // STATE_URI observer reports.
            AdaptiveTuneRuntime.begin("com.example.game", 50 + it)
            AdaptiveTuneRuntime.stopCurrent(AdaptiveTuneTermination.STOPPED)
        }
        // The stores are one per process: leave them as other tests expect them.
        container.profileStorage.resetProfiles()
        (1..5).forEach { container.profileStorage.deleteAppProfileAssignment("com.example.game$it") }
    }

    @Test
    fun startingTheProviderPublishesTheLauncherScript() {
        // An older file is planted first, so the check proves that starting the provider rewrote
        // it. The script is written off the main thread, hence idleUntil.
        val launcher = File(app.getExternalFilesDir(null), CliLauncher.FILE_NAME)
        launcher.writeText("an older launcher\n")
        start()
        idleUntil { launcher.readText().startsWith("#!/system/bin/sh") }
        val script = launcher.readText()
        // The script finds the installed apk with pm path and runs the command line's Main through
        // app_process, with that apk as its classpath and its own arguments passed on.
        assertTrue(script, script.contains("apk=\$(pm path com.torvovik.clustertune 2>/dev/null | head -n 1)"))
        assertTrue(script, script.contains("CLUSTERTUNE_PACKAGE=com.torvovik.clustertune CLASSPATH=\"\$apk\" exec app_process /system/bin com.torvovik.clustertune.cli.Main \"\$@\"\n"))
    }

    private companion object {
        const val CALLER = "com.example.caller"
        const val CALLER_UID = 10_321
    }
}
