package com.torvovik.clustertune.apps

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.apps.AutoTuneCleanupRetryDecision.ABANDON
import com.torvovik.clustertune.apps.AutoTuneCleanupRetryDecision.RETRY
import com.torvovik.clustertune.apps.AutoTuneCleanupRetryDecision.SUCCESS
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime
import com.torvovik.clustertune.autotune.AdaptiveTuneStatus
import com.torvovik.clustertune.data.StoredNormalSettings
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.AppSettings
import com.torvovik.clustertune.model.EffectiveProfileSource
import com.torvovik.clustertune.model.EffectiveProfileState
import com.torvovik.clustertune.model.HistoryEventType
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.overlay.GAME
import com.torvovik.clustertune.overlay.freshContainer
import com.torvovik.clustertune.overlay.waitFor
import com.torvovik.clustertune.stubs.StandInDevice
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App detection as the boot receiver starts it, with the app profile coordinator, on the stand-in device. */
@RunWith(RobolectricTestRunner::class)
class AppDetectionServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The expected maximums, in the order maximums() returns them: the CPU ceilings of policy0,
     * policy4 and policy7, then the GPU's.
     */
    private val stock = listOf("1804800", "2419200", "2841600", "900000000")
    private val battery = listOf("1248000", "1401600", "1267200", "414000000")

    /** Runs app detection on a fresh device with [assignments], waiting until it sees the host's app windows. */
    private fun detect(settings: AppSettings, vararg assignments: AppProfileAssignment, test: (StandInDevice, AppContainer) -> Unit) {
        val (device, container) = freshContainer(app, settings)
        runBlocking { assignments.forEach { container.profileStorage.saveAppProfileAssignment(it) } }
        // The detection state is process-wide. Marking it unavailable first makes the wait below
        // see this service's start and not an earlier test's.
        AppDetectionState.update(available = false)
        val service = Robolectric.buildService(AppDetectionService::class.java).create()
        try {
            await("app detection") { AppDetectionState.status.value.available }
            test(device, container)
        } finally {
            service.destroy()
            container.close()
        }
    }

    /** The host samples the visible apps on a handler thread, whose delays run on the looper clock. */
    private fun await(what: String, step: () -> Unit = {}, condition: () -> Boolean) =
        waitFor(what, { step(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }, condition)

    /**
     * The current value of the stored effective-profile state. It can be null, which is why its
     * callers use ?. and !!.
     */
    private fun AppContainer.effective() = runBlocking { profileStorage.effectiveProfileState.first() }

    @Test
    fun assignedProfileOrCustomValuesApplyWhileTheAppIsVisibleAndTheNormalSettingsComeBack() = detect(
        AppSettings(),
        AppProfileAssignment(GAME, "Game", profileId = "bundled_standin_battery"),
        AppProfileAssignment(CUSTOM, "Custom", customMaxFrequencies = mapOf(0 to 1017600), customGpuMaxFrequencyHz = 342000000),
        // Auto Tune is off, so this app runs at the normal settings.
        AppProfileAssignment(AUTO, "Auto", autoTuneTargetFps = 60),
    ) { device, container ->
        val balanced = StoredNormalSettings(mapOf(0 to 1612800, 4 to 2073600, 7 to 2112000), 596000000, ProfileControls(), "bundled_standin_balanced")
        // Saved after the service has started, with the history cleared, so only the app switches
        // below are recorded. These balanced values are what AUTO's visit must bring back.
        runBlocking { container.profileStorage.saveNormalSettings(balanced); container.profileStorage.clearProfileSwitchHistory() }
        // The device's values are written before the profile in effect is stored.
        fun applied(maximums: List<String>, effective: EffectiveProfileState) =
            await(effective.name) { device.maximums() == maximums && container.effective() == effective }
        // The assigned app behind another visible app still counts.
        device.setForeground("com.example.none", GAME)
        applied(battery, EffectiveProfileState("bundled_standin_battery", "Battery", EffectiveProfileSource.APP, listOf(GAME)))
        device.setForeground(CUSTOM)
        // The custom values set only policy0 and the GPU. policy4 and policy7 keep the normal
        // settings' 2073600 and 2112000.
        applied(listOf("1017600", "2073600", "2112000", "342000000"), EffectiveProfileState("custom", "Custom", EffectiveProfileSource.APP, listOf(CUSTOM)))
        device.setForeground(AUTO)
        // AUTO has only a target fps and Auto Tune is off, so the balanced normal settings return,
        // with source NORMAL and no packages listed.
        applied(listOf("1612800", "2073600", "2112000", "596000000"), EffectiveProfileState("bundled_standin_balanced", "Balanced", EffectiveProfileSource.NORMAL))
        // The app's profile never became the normal one.
        assertEquals(balanced, runBlocking { container.profileStorage.normalSettings.first() })
        fun history() = runBlocking { container.profileStorage.profileSwitchHistory.first() }.filter { it.eventType == HistoryEventType.APP }
        // Three APP entries, newest first: Battery for GAME, then Custom, then the restore of the
        // normal profile when AUTO came to the front.
        await("the history") { history().size == 3 }
        assertEquals(
            listOf("Normal profile restored" to "Balanced", "Custom" to "Custom ($CUSTOM)", "Battery" to "Game ($GAME)"),
            history().map { it.profileName to it.trigger },
        )
    }

    @Test
    fun autoTuneLowersCeilingsInTurnWhileTheTargetHoldsAndRaisesTheLastBackBelowIt() = detect(
        AppSettings(autoTuneEnabled = true),
        AppProfileAssignment(GAME, "Game", autoTuneTargetFps = 60),
    ) { device, container ->
        var fps = 60.0
        // Renders one frame at the current fps per call. It is passed as await's step, so frames
        // keep arriving while the looper clock moves.
        val render = { device.renderFrames(GAME, fps, 1) }
        device.setForeground(GAME)
        // policy0 first, then policy4, each one step down.
        await("two steps", render) { device.maximums()[1] != stock[1] }
        // Compared with stock, policy0 went from 1804800 to 1708800 and policy4 from 2419200 to
        // 2073600, while policy7 and the GPU are unchanged.
        assertEquals(listOf("1708800", "2073600", "2841600", "900000000"), device.maximums())
        assertEquals(listOf("auto:60", GAME), container.effective()!!.let { listOf(it.id, AdaptiveTuneRuntime.state.value.packageName) })
        // The statuses are collected on their own thread: the runner may move on before a check.
        val statuses = ConcurrentLinkedQueue<AdaptiveTuneStatus>()
        val trail = CoroutineScope(Dispatchers.Default).launch { AdaptiveTuneRuntime.state.collect { it.status?.let(statuses::add) } }
        // At half the target the last lowering is undone: policy4 returns to stock while policy0
        // keeps its step.
        fps = 30.0
        await("policy4 back", render) { device.maximums()[1] == stock[1] }
        assertEquals("1708800", device.maximums()[0])
        await("the recovering status") { AdaptiveTuneStatus.RECOVERING in statuses }
        // Cancelled once RECOVERING has been seen, so the collector does not outlive this test.
        trail.cancel()

        // Once the app leaves, the host puts the ceilings back and the normal settings (stock) apply.
        device.setForeground("com.example.none")
        await("the stop") { !AdaptiveTuneRuntime.state.value.active && device.maximums() == stock }
        // The effective state is stored after the ceilings are written, so it needs a wait of its
        // own.
        await("the normal state") { container.effective()?.source == EffectiveProfileSource.STOCK }
    }

    @Test
    fun cleanupRetriesBackOffAndStopAtSuccessAbandonOrTheLastAttempt() = runTest {
        // Records each attempt's virtual time since the start and answers with the decision at
        // that position. A decision left unused marks an attempt that never ran.
        suspend fun retry(vararg decisions: AutoTuneCleanupRetryDecision): Pair<AutoTuneCleanupRetryOutcome, List<Long>> {
            val start = currentTime
            val times = mutableListOf<Long>()
            // At most three attempts, with a first pause of 1000 ms. Pauses of 1000, 2000 and 4000
            // ms put the attempts at 1000, 3000 and 7000.
            val outcome = retryAutoTuneCleanupWithBackoff(3, 1000L) { times += currentTime - start; decisions[times.size - 1] }
            return outcome to times
        }
        // The first pause comes before the first attempt; each retry doubles it.
        assertEquals(AutoTuneCleanupRetryOutcome.SUCCEEDED to listOf(1000L, 3000L, 7000L), retry(RETRY, RETRY, SUCCESS))
        // ABANDON ends the retries after the first attempt, even though SUCCESS would have come
        // next.
        assertEquals(AutoTuneCleanupRetryOutcome.ABANDONED to listOf(1000L), retry(ABANDON, SUCCESS))
        // The third RETRY reaches the limit, so the outcome is EXHAUSTED and the fourth decision
        // is never asked for.
        assertEquals(AutoTuneCleanupRetryOutcome.EXHAUSTED to listOf(1000L, 3000L, 7000L), retry(RETRY, RETRY, RETRY, SUCCESS))
    }

    private companion object {
        const val CUSTOM = "com.example.custom"
        const val AUTO = "com.example.auto"
    }
}
