/*
 * Drives the access dialog for one pending request and checks what it hands back to the caller
 * waiting on it, and what it stores. Each test starts a request through AppAccessRequests, opens
 * the activity on that request's id, clicks a button found by its text, then waits for the
 * activity to finish before reading the request's result, the access store and the switch history.
 * setUp drops the shared container, the pending requests and any decision for the caller first, so
 * no test sees state left by another.
 */
package com.torvovik.clustertune.api

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.R
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The access dialog's deny and expiry; its allow is in ClusterTuneApiProviderTest. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class AppAccessRequestActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter rather than a plain val: a val would be read when the test object is built, before
     * setUp drops the shared container, and would keep the old one.
     */
    private val container get() = ExternalApiRequests.container(app)

    @Before
    fun setUp() {
        installApiDevice(app)
        AppAccessRequests.clear()
        decide(app, CALLER, "Caller", null)
    }

    private fun open(request: AppAccessRequest) =
        Robolectric.buildActivity(AppAccessRequestActivity::class.java, AppAccessRequestActivity.intent(app, request.id)).setup().get()

    @Test
    fun denyRecordsTheDecisionAndAnswersTheWaitingCaller() {
        val started = AppAccessRequests.start(CALLER, "Caller", System.currentTimeMillis())
        val dialog = open(started.request)
        compose.onNodeWithText(CALLER).assertExists()
        compose.onNodeWithText(app.getString(R.string.access_deny)).performClick()
        // The click's work finishes off the main thread, so the looper is turned until the
        // activity finishes. getCompleted is read only after that, because it throws on a result
        // that has not completed yet.
        idleUntil { dialog.isFinishing }
        assertEquals(AccessDecision.DENIED, started.result.getCompleted())
        val entry = runBlocking { container.appAccess.current() }.single { it.packageName == CALLER }
        assertEquals("Caller" to AccessDecision.DENIED, entry.label to entry.decision)
        val recorded = runBlocking { container.profileStorage.profileSwitchHistory.first() }.first()
        assertEquals("App access denied" to "Caller ($CALLER)", recorded.profileName to recorded.trigger)
    }

    @Test
    fun expiredRequestSaysSoAndRecordsNothing() {
        // A start time TIMEOUT_MILLIS in the past puts the request at its age limit as the dialog
        // opens. It then completes with null, and neither the access store nor the history records
        // a decision.
        val started = AppAccessRequests.start(CALLER, "Caller", System.currentTimeMillis() - AppAccessRequests.TIMEOUT_MILLIS)
        val dialog = open(started.request)
        compose.onNodeWithText(app.getString(R.string.access_request_expired)).assertExists()
        compose.onNodeWithText(app.getString(R.string.action_close)).performClick()
        idleUntil { dialog.isFinishing }
        assertNull(started.result.getCompleted())
        assertNull(runBlocking { container.appAccess.current() }.find { it.packageName == CALLER })
    }

    private companion object {
        const val CALLER = "com.example.caller"
    }
}
