package com.torvovik.clustertune.apps

import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.api.resolveNormalSettings
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime
import com.torvovik.clustertune.autotune.AdaptiveTuneSessionRunner
import com.torvovik.clustertune.autotune.AdaptiveTuneTermination
import com.torvovik.clustertune.autotune.HostAdaptiveTuneBackend
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.EffectiveProfileSource
import com.torvovik.clustertune.model.EffectiveProfileState
import com.torvovik.clustertune.model.HistoryEventType
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.model.TunerState
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Puts the visible apps' assignments in effect: while an app with an assignment is visible, its
 * profile, custom values or Auto Tune target apply (the stored normal settings stay), and the
 * normal settings come back when it leaves. Reconciliations run one at a time under
 * [reconcileMutex]. Auto Tune runs under this coordinator's lease, so a coordinator that was
 * replaced stops nothing; while the stop of a run is not verified, the coordinator changes nothing
 * on the device.
 */
class AppProfileCoordinator(
    private val container: AppContainer,
    private val snapshots: Flow<VisibleAppSnapshot>,
    internal val onFailure: (Throwable) -> Unit,
) {
    /** The assignments, by package, and the user's profiles they may name. */
    data class AssignmentConfiguration(
        val assignments: List<AppProfileAssignment>,
        val profiles: List<PerformanceProfile>,
    )

    data class ProfileConfiguration(
        val assignments: AssignmentConfiguration,
        /** The profile in effect; null before anything was applied. */
        val effective: EffectiveProfileState?,
        /** Whether app detection gets the host's app windows; without them nothing is changed. */
        val appDetectionAvailable: Boolean,
    )

    data class CoordinatorInput(
        val snapshot: VisibleAppSnapshot,
        val profile: ProfileConfiguration,
    )

    /** The app and target of one Auto Tune run. */
    data class AutoTuneSignature(
        val packageName: String,
        val targetFps: Int,
    )

    internal class ActiveAutoTune(val signature: AutoTuneSignature, val job: Job)

    /** What one app ([label]) puts in effect, named by its effective state. */
    private data class AppTarget(
        val label: String,
        val effective: EffectiveProfileState,
        val maximums: Map<Int, Int>,
        val gpuMaximum: Int?,
        val isGpuStock: Boolean,
        val controls: ProfileControls,
    )

    internal val repository = container.repository
    internal val reconcileMutex = Mutex()

    @Volatile
    internal var terminated = false
        private set
    internal var activeAutoTune: ActiveAutoTune? = null
        private set
    internal var autoTuneCleanupSignature: AutoTuneSignature? = null
        private set
    internal var autoTuneCleanupPending = false
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + BackgroundWorkerExceptionHandler(this))
    private val lease = AdaptiveTuneRuntime.acquireCoordinatorLease()
    // Replays its last request, so one made before the inputs are collected is not lost.
    private val reconcileRequests = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    // Null until the setting was read; nothing is reconciled before.
    @Volatile
    private var autoTuneEnabled: Boolean? = null

    // What the coordinator put in effect; null while the normal settings apply.
    private var applied: AppTarget? = null
    private var cleanupRetry: Job? = null

    fun start() {
        scope.launch {
            AutoTuneEnabledFlow(container.settingsStorage.settings).distinctUntilChanged().collect {
                autoTuneEnabled = it
                reconcileRequests.emit(Unit)
            }
        }
        scope.launch {
            val storage = container.profileStorage
            val assignments = combine(storage.appProfileAssignments, storage.profiles, ::buildAssignmentConfiguration)
            val profile = combine(
                assignments,
                storage.effectiveProfileState,
                AppDetectionState.status.map { it.available },
                ::buildProfileConfiguration,
            )
            combine(snapshots, profile, ::buildCoordinatorInput)
                .retryWhen { cause, _ ->
                    (cause is IOException).also { unavailable ->
                        if (unavailable) {
                            handleInputUnavailable(cause as IOException)
                            delay(INPUT_RETRY_MILLIS)
                        }
                    }
                }
                .distinctUntilChanged()
                .combine(reconcileRequests.onStart { StartFlowCollectorBlock()(this) }, StartInputTransform()::invoke)
                .collect(AppProfileReconcileCollector(this@AppProfileCoordinator))
        }
    }

    /** Stops automation: ends the Auto Tune run and verifies its cleanup, then gives up the lease. */
    suspend fun stop() {
        val pending = reconcileMutex.withLock {
            terminated = true
            stopAutoTune("App profile automation stopped")
            autoTuneCleanupSignature?.takeIf { autoTuneCleanupPending }
        }
        scope.cancel()
        if (pending != null) {
            val outcome = RetryCleanupAfterCoordinatorStopOutcome(Ref.IntRef(), this, lease, pending)
            retryAutoTuneCleanupWithBackoff(3, 1000L) { outcome() }
        }
        AdaptiveTuneRuntime.releaseCoordinatorLease(lease)
    }

    internal suspend fun reconcile(input: CoordinatorInput) {
        val enabled = autoTuneEnabled
        // Without the app windows, or while the sleep profile holds, what is in effect stays.
        if (terminated || enabled == null || !input.profile.appDetectionAvailable ||
            input.profile.effective?.source == EffectiveProfileSource.SLEEP
        ) return
        val byPackage = input.profile.assignments.assignments.associateBy { it.packageName }
        val assignment = input.snapshot.windows.firstNotNullOfOrNull { byPackage[it.packageName] }
        val autoTune = assignment?.autoTuneTargetFps?.takeIf { enabled }?.let { AutoTuneSignature(assignment.packageName, it) }
        val running = activeAutoTune
        // A run for another app or target, or one that ended by itself, is stopped first.
        if (autoTuneCleanupPending || running != null && (running.signature != autoTune || !running.job.isActive)) {
            stopAutoTune(if (autoTune == null) "No Auto Tune app is visible" else "Auto Tune restarted")
        }
        if (autoTuneCleanupPending || activeAutoTune != null) return
        val state = repository.observeState().first()
        check(state.isPrivilegedHostAvailable) { state.privilegedHostError ?: "The privileged host is unavailable" }
        val normal = resolveNormalSettings(state, container.profileStorage.normalSettings.first())
        val target = assignment?.let { appTarget(it, autoTune, state, normal.values, normal.gpuValue) }
        if (target == null) {
            // Nothing this coordinator applied, nor an app's state left from before, is in effect.
            if (applied == null && input.profile.effective?.source != EffectiveProfileSource.APP) return
            apply(state, normal.values, normal.gpuValue, normal.isReset, normal.profileId, normal.controls)
            val effective = repository.normalEffectiveState(normal.profileId)
            container.profileStorage.saveEffectiveProfileState(effective)
            applied = null
            container.historyLogger.record(HistoryEventType.APP, "Normal profile restored", effective.name)
        } else if (target != applied) {
            apply(state, target.maximums, target.gpuMaximum, target.isGpuStock, target.effective.id, target.controls)
            container.profileStorage.saveEffectiveProfileState(target.effective)
            applied = target
            container.historyLogger.record(
                if (autoTune != null) HistoryEventType.AUTO_TUNE else HistoryEventType.APP,
                target.effective.name,
                "${target.label} (${target.effective.contributingPackageNames.joinToString()})",
            )
        }
        if (autoTune != null) startAutoTune(autoTune)
    }

    /**
     * What [assignment] puts in effect over the normal values: Auto Tune's session steps from the
     * top ceilings and puts them back when it ends, a profile or custom values replace those they name. Null when the normal settings apply: an
     * Auto Tune assignment while Auto Tune is off, or a profile that is gone.
     */
    private fun appTarget(
        assignment: AppProfileAssignment,
        autoTune: AutoTuneSignature?,
        state: TunerState,
        normalValues: Map<Int, Int>,
        normalGpu: Int?,
    ): AppTarget? {
        val packages = listOf(assignment.packageName)
        if (autoTune != null) {
            val effective = EffectiveProfileState("auto:${autoTune.targetFps}", "Auto Tune · ${autoTune.targetFps} FPS", EffectiveProfileSource.APP, packages)
            return AppTarget(assignment.appLabel, effective, normalValues, normalGpu, false, ProfileControls())
        }
        if (assignment.isAutoTune) return null
        val profile = assignment.profileId?.let { id -> state.displayProfiles.firstOrNull { it.id == id } ?: return null }
        return AppTarget(
            label = assignment.appLabel,
            effective = EffectiveProfileState(profile?.id ?: "custom", profile?.name ?: "Custom", EffectiveProfileSource.APP, packages),
            maximums = normalValues + (profile?.maxFrequencies ?: assignment.customMaxFrequencies),
            gpuMaximum = (profile?.gpuMaxFrequencyHz ?: assignment.customGpuMaxFrequencyHz) ?: normalGpu,
            isGpuStock = profile?.id == "virtual_stock",
            controls = profile?.controls ?: assignment.customControls,
        )
    }

    private suspend fun apply(
        state: TunerState,
        maximums: Map<Int, Int>,
        gpuMaximum: Int?,
        isGpuStock: Boolean,
        sourceNote: String?,
        controls: ProfileControls,
    ) {
        repository.applyValues(
            policies = state.policies,
            maximums = maximums,
            gpuPolicy = state.gpuPolicy,
            gpuMaximum = gpuMaximum,
            isGpuStock = isGpuStock,
            sourceNote = sourceNote,
            controlSnapshot = controls,
            persistNormal = false,
        ).getOrThrow()
    }

    private fun startAutoTune(signature: AutoTuneSignature) {
        val runner = AdaptiveTuneSessionRunner(HostAdaptiveTuneBackend(repository))
        activeAutoTune = ActiveAutoTune(
            signature,
            scope.launch {
                if (runner.run(signature.packageName, signature.targetFps) == AdaptiveTuneTermination.FAILED) {
                    container.historyLogger.record(
                        HistoryEventType.AUTO_TUNE,
                        "Auto Tune failed",
                        "${signature.packageName}: ${AdaptiveTuneRuntime.state.value.message.orEmpty()}",
                    )
                }
            },
        )
    }

    /**
     * Ends the Auto Tune run (or the one whose cleanup is pending) and has the repository verify
     * that the host runs none; an unverified cleanup is retried in the background. Runs under
     * [reconcileMutex].
     */
    internal suspend fun stopAutoTune(reason: String) {
        val running = activeAutoTune
        val signature = running?.signature ?: autoTuneCleanupSignature ?: return
        activeAutoTune = null
        // The run ends with this reason, unless a newer coordinator's run is the current one.
        if (AdaptiveTuneRuntime.isCoordinatorCurrent(lease)) AdaptiveTuneRuntime.stopCurrent(AdaptiveTuneTermination.STOPPED, reason)
        running?.job?.cancelAndJoin()
        autoTuneCleanupSignature = signature
        autoTuneCleanupPending = true
        if (repository.ensureAutoTuneStopped(reason, lease).isSuccess) {
            completeAutoTuneCleanup(signature, reason, lease, releaseExternalTuningPause = false)
        } else if (!terminated && cleanupRetry?.isActive != true) {
            val task = AutoTuneCleanupRetryTask(signature, this, lease, reason, releasePauseAfterCleanup = true)
            cleanupRetry = scope.launch { task(this) }
        }
    }

    /**
     * Marks the cleanup of [signature]'s run verified. With [releaseExternalTuningPause] the
     * changes held back meanwhile are made now. Runs under [reconcileMutex].
     */
    internal suspend fun completeAutoTuneCleanup(
        signature: AutoTuneSignature,
        reason: String,
        expectedCoordinatorLease: Long,
        releaseExternalTuningPause: Boolean,
    ) {
        if (autoTuneCleanupSignature != signature || !AdaptiveTuneRuntime.isCoordinatorCurrent(expectedCoordinatorLease)) return
        autoTuneCleanupSignature = null
        autoTuneCleanupPending = false
        container.historyLogger.record(HistoryEventType.AUTO_TUNE, "Auto Tune stopped", "${signature.packageName}: $reason")
        if (releaseExternalTuningPause) reconcileRequests.tryEmit(Unit)
    }

    private companion object {
        const val INPUT_RETRY_MILLIS = 1_000L
    }
}
