package com.torvovik.clustertune.data

import android.content.Context
import android.os.Build
import com.torvovik.clustertune.api.ExternalApiChanges
import com.torvovik.clustertune.autotune.AdaptiveFrequencyCeilings
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime
import com.torvovik.clustertune.autotune.AdaptiveTuneSupersededException
import com.torvovik.clustertune.autotune.AdaptiveTuneTermination
import com.torvovik.clustertune.autotune.requireActive
import com.torvovik.clustertune.logging.HistoryLogger
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.CpuPolicyInfo
import com.torvovik.clustertune.model.EffectiveProfileSource
import com.torvovik.clustertune.model.EffectiveProfileState
import com.torvovik.clustertune.model.GpuPolicyInfo
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.model.ProfileSource
import com.torvovik.clustertune.model.ProfileSwitchHistoryEntry
import com.torvovik.clustertune.model.TunerState
import com.torvovik.clustertune.root.PrivilegedExecutionResolver
import com.torvovik.clustertune.root.host.ApplyRequest
import com.torvovik.clustertune.root.host.AutoSessionRequest
import com.torvovik.clustertune.root.host.ClusterTuneHostClient
import com.torvovik.clustertune.root.host.HostAutoSessionHandle
import com.torvovik.clustertune.root.host.HostAutoSessionSnapshot
import com.torvovik.clustertune.root.host.HostCapabilities
import com.torvovik.clustertune.root.host.HostState
import com.torvovik.clustertune.root.host.HostTelemetrySessionStatus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The tuner's state and every change of the hardware: joins the stored profiles and settings with
 * what the privileged host reads and applies, and runs the host's Auto Tune sessions. Hardware
 * changes of the whole process go one at a time through [processApplyMutex].
 */
class PerformanceRepository(
    context: Context,
    private val profileStorage: ProfileStorage,
    val settingsStorage: SettingsStorage,
    private val historyLogger: HistoryLogger,
    val hostClient: ClusterTuneHostClient,
    private val resolver: PrivilegedExecutionResolver,
) {
    /** What the host returned for one apply; the persistence error is set when the normal settings could not be stored. */
    data class ApplyOutcome(
        val actualValues: Map<Int, Int>,
        val rootAvailable: Boolean,
        val persistenceError: Throwable?,
        val actualGpuMaxFrequencyHz: Int?,
    ) {
        val normalStatePersisted: Boolean get() = persistenceError == null
    }

    /** A newer manual request was made before this one reached the device. */
    class SupersededManualApplyException : IllegalStateException("A newer manual request superseded this request")

    /** The caller's precondition (such as an expected revision) no longer held; nothing was applied. */
    class ApplyPreconditionFailedException : IllegalStateException("The apply precondition no longer holds")

    /** One Auto Tune session the host runs for this repository, with the ceilings it holds now. */
    class AutoTuneContext(
        val handle: HostAutoSessionHandle,
        val targetFps: Int,
        val generation: Long,
        /** The CPU policies in the host's order, as when the session started. */
        val policies: List<CpuPolicyInfo>,
        val gpuPolicy: GpuPolicyInfo?,
        val frameBackend: String?,
        @Volatile var ceilings: AdaptiveFrequencyCeilings,
    )

    /** The sessions started here and not yet stopped, by session id. */
    val autoTuneContexts = ConcurrentHashMap<String, AutoTuneContext>()

    private val bundledProfiles: List<PerformanceProfile> by lazy {
        // Build.SOC_MODEL names the SoC from Android 12; older releases only have the hardware name.
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else Build.HARDWARE
        ProfileStorageCodec.parseBundledProfiles(assetProfileReader(context)(soc))
    }

    private class HostReading(
        val capabilities: HostCapabilities?,
        val state: HostState?,
        val methodId: String?,
        val error: String?,
    )

    // --- State ---------------------------------------------------------------------------

    /** The tuner state; each change of storage, and each [refreshLiveValues], reads the host again. */
    fun observeState(): Flow<TunerState> =
        combine(
            storageStates(),
            profileStorage.lastAppliedDisplayProfileId.distinctUntilChanged(),
            profileStorage.effectiveProfileState.distinctUntilChanged(),
        ) { storage, appliedId, effective -> Triple(storage, appliedId, effective) }
            .map { (storage, appliedId, effective) ->
                val host = withContext(Dispatchers.IO) { readHost(storage.rootConfigJson.ifEmpty { null }) }
                buildState(storage, appliedId, effective, host)
            }
            .combine(AdaptiveTuneRuntime.state) { state, runtime -> state.copy(autoTuneRuntime = runtime) }

    private fun storageStates(): Flow<StorageState> {
        val base = combine(
            profileStorage.profiles,
            profileStorage.deletedBundledProfileIds,
            profileStorage.displayOrder,
            profileStorage.lastValues,
            profileStorage.appProfileAssignments,
            ::storageBaseState,
        )
        val partial = combine(base, profileStorage.lastGpuValue, profileStorage.lastControls, ::withGpuAndControls)
        // The root configuration is the configured execution method, the power mode the selected profile.
        val complete = combine(
            partial,
            settingsStorage.settings.map { it.privilegedExecutionMethodId.orEmpty() }.distinctUntilChanged(),
            profileStorage.selectedProfileId.map { it.orEmpty() },
            ::completeStorageState,
        )
        // Every write to the store (a history entry too) emits again; only a change reads the host.
        return combine(liveRefresh, complete.distinctUntilChanged(), ::passThroughStorageState)
    }

    /** Makes every observed state read the device again, e.g. after the hardware changed. */
    fun refreshLiveValues() = liveRefresh.update { it + 1 }

    private fun readHost(configuredMethodId: String?): HostReading {
        resolver.setConfiguredMethodId(configuredMethodId)
        return hostClient.readCapabilities()
            .mapCatching { capabilities -> capabilities to hostClient.readState().getOrThrow() }
            .fold(
                onSuccess = { (capabilities, state) ->
                    lastCapabilities = capabilities
                    lastHostState = state
                    // The selection is cached once its method answered, so this probes nothing.
                    HostReading(capabilities, state, resolver.snapshot().methodId, null)
                },
                onFailure = { HostReading(null, null, configuredMethodId, it.message ?: it.javaClass.simpleName) },
            )
    }

    private fun buildState(
        storage: StorageState,
        appliedId: String?,
        effective: EffectiveProfileState?,
        host: HostReading,
    ): TunerState {
        val live = host.state
        val policies = host.capabilities?.cpus.orEmpty().mapIndexed { index, domain ->
            CpuPolicyInfo(
                id = domain.id.removePrefix("policy").toIntOrNull() ?: index,
                cpuIds = domain.cpus,
                supportedFrequencies = domain.supportedFrequencies.map { it.toIntChecked() },
                selectableMaxFreq = domain.selectableMax.toIntChecked(),
                observedMaxFreq = domain.stockMax.takeIf { it > 0 }?.toIntChecked() ?: domain.selectableMax.toIntChecked(),
                currentMaxFreq = live?.cpuMax?.getOrNull(index)?.toIntChecked() ?: -1,
                minimumCandidates = domain.minimumCandidates.map { it.toIntChecked() },
                governorPath = domain.governorPath,
                availableGovernors = domain.availableGovernors,
            )
        }
        val gpuPolicy = host.capabilities?.gpu?.let { gpu ->
            GpuPolicyInfo(
                supportedFrequenciesHz = gpu.supportedFrequencies.map { it.toIntChecked() },
                selectableMaxFrequencyHz = gpu.selectableMax.toIntChecked(),
                observedMaxFrequencyHz = gpu.stockMax.toIntChecked(),
                governorPath = gpu.governorPath,
                availableGovernors = gpu.availableGovernors,
            )
        }
        // Unreadable nodes read as -1 and are left out.
        fun byPolicy(values: List<Long>?) = policies.mapIndexedNotNull { index, policy ->
            values?.getOrNull(index)?.takeIf { it > 0 }?.let { policy.id to it.toIntChecked() }
        }.toMap()
        val actualValues = byPolicy(live?.cpuMax)
        val actualControls = ProfileControls(
            minFrequencies = byPolicy(live?.cpuMin),
            cpuGovernors = policies.mapIndexedNotNull { index, policy ->
                live?.cpuGovernors?.getOrNull(index)?.let { policy.id to it }
            }.toMap(),
            gpuGovernor = live?.gpuGovernor,
        )
        val actualGpu = live?.gpuMax?.takeIf { it > 0 && gpuPolicy != null }?.toIntChecked()
        val ordered = orderedProfiles(storage.storedProfiles, storage.deletedBundledProfileIds, storage.displayOrder)
        val stock = virtualProfile("virtual_stock", "Stock", policies.associate { it.id to it.observedMaxFreq }, gpuPolicy?.observedMaxFrequencyHz)
        val normal = resolvePersistedTarget(
            policies = policies,
            displayProfiles = listOf(stock, virtualProfile("virtual_manual", "Manual", emptyMap(), null)) + ordered,
            profileId = appliedId,
            cpuValues = storage.lastValues,
            gpuValue = storage.lastGpuValue,
            observedGpuFrequency = gpuPolicy?.observedMaxFrequencyHz,
            controls = storage.controls,
        )
        // Without stored normal settings the tuner starts from the device's values.
        val currentValues = normal?.values ?: actualValues.ifEmpty { storage.lastValues }
        val currentGpu = gpuPolicy?.let { normal?.gpuValue ?: actualGpu }
        val currentControls = normal?.controls ?: storage.controls
        val manual = virtualProfile("virtual_manual", "Manual", currentValues, currentGpu, currentControls)
        val displayProfiles = listOf(stock) + ordered + manual
        val activeId = effective?.id ?: normal?.profileId
        return TunerState(
            policies = policies,
            gpuPolicy = gpuPolicy,
            displayProfiles = displayProfiles,
            appProfileAssignments = storage.appProfileAssignments,
            currentValues = currentValues,
            currentGpuMaxFrequencyHz = currentGpu,
            currentControls = currentControls,
            actualValues = actualValues,
            actualGpuMaxFrequencyHz = actualGpu,
            actualControls = actualControls,
            appliedControls = lastRequestedControls ?: storage.controls,
            activeDisplayProfileId = activeId,
            activeDisplayProfileName = effective?.name ?: displayProfiles.firstOrNull { it.id == activeId }?.name,
            selectedDisplayProfileId = storage.powerModeId.ifEmpty { null },
            isLoading = false,
            isPrivilegedHostAvailable = host.state != null,
            privilegedExecutionMethodId = host.methodId,
            privilegedHostError = host.error,
        )
    }

    private fun virtualProfile(
        id: String,
        name: String,
        values: Map<Int, Int>,
        gpu: Int?,
        controls: ProfileControls = ProfileControls(),
    ) = PerformanceProfile(id, name, values, ProfileSource.VIRTUAL, gpuMaxFrequencyHz = gpu, controls = controls)

    /**
     * The bundled profiles not deleted and the user's, in the stored display order; profiles the
     * order does not name follow in their own order.
     */
    private fun orderedProfiles(
        stored: List<PerformanceProfile>,
        deleted: Set<String>,
        order: List<String>,
    ): List<PerformanceProfile> {
        val position = order.withIndex().associate { it.value to it.index }
        return (bundledProfiles.filterNot { it.id in deleted } + stored)
            .withIndex()
            .sortedWith(compareBy({ position[it.value.id] ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
    }

    private suspend fun profileName(id: String): String? = when (id) {
        "virtual_stock" -> "Stock"
        "virtual_manual" -> "Manual"
        else -> (profileStorage.profiles.first() + bundledProfiles).firstOrNull { it.id == id }?.name
    }

    // --- Applying ----------------------------------------------------------------------------

    /**
     * Applies CPU maximums (kHz by policy id), a GPU maximum and controls through the host, then,
     * with [persistNormal], stores them as the normal settings of [sourceNote] (a profile id).
     * [undoGeneration] is a manual request token: a request that a newer one superseded fails with
     * [SupersededManualApplyException]. [prepareForUndo] runs under the lock first; false fails with
     * [ApplyPreconditionFailedException]. Neither failure touches the device.
     */
    suspend fun applyValues(
        policies: List<CpuPolicyInfo>,
        maximums: Map<Int, Int>,
        gpuPolicy: GpuPolicyInfo?,
        gpuMaximum: Int?,
        isGpuStock: Boolean = false,
        sourceNote: String? = null,
        undoGeneration: Long? = null,
        controlSnapshot: ProfileControls = ProfileControls(),
        prepareForUndo: (suspend () -> Boolean)? = null,
        persistNormal: Boolean = true,
    ): Result<ApplyOutcome> = processApplyMutex.withLock {
        if (undoGeneration != null && !isManualRequestCurrent(undoGeneration)) {
            return@withLock Result.failure(SupersededManualApplyException())
        }
        val prepared = runCatching { prepareForUndo?.invoke() ?: true }
        if (prepared.getOrNull() != true) {
            return@withLock Result.failure(prepared.exceptionOrNull() ?: ApplyPreconditionFailedException())
        }
        val ids = policies.map { it.id }.toSet()
        val filtered = maximums.filterKeys { it in ids }
        val gpuTarget = gpuPolicy?.let { if (isGpuStock) it.observedMaxFrequencyHz else gpuMaximum }
        withContext(Dispatchers.IO) {
            applyValuesLockedHostResult(
                client = hostClient,
                repository = this@PerformanceRepository,
                policies = policies,
                filtered = filtered,
                isReset = sourceNote == "virtual_stock",
                gpuPolicy = gpuPolicy,
                effectiveGpuTarget = gpuTarget,
                maximumsOnly = controlSnapshot.isEmpty(),
                controls = controlSnapshot,
            )
        }.map { outcome ->
            lastRequestedControls = controlSnapshot
            refreshLiveValues()
            ExternalApiChanges.notifyState()
            if (!persistNormal) return@map outcome
            val persisted = runCatching {
                profileStorage.saveNormalSettings(StoredNormalSettings(filtered, gpuTarget, controlSnapshot, sourceNote))
                profileStorage.saveEffectiveProfileState(normalEffectiveState(sourceNote))
            }
            outcome.copy(persistenceError = persisted.exceptionOrNull())
        }
    }

    /** What is in effect while the normal settings of [profileId] (null: manual values) apply. */
    suspend fun normalEffectiveState(profileId: String?): EffectiveProfileState {
        val id = profileId ?: "virtual_manual"
        val source = when (id) {
            "virtual_stock" -> EffectiveProfileSource.STOCK
            "virtual_manual" -> EffectiveProfileSource.MANUAL
            else -> EffectiveProfileSource.NORMAL
        }
        return EffectiveProfileState(id, profileName(id) ?: id, source)
    }

    /**
     * The host request for [values] (kHz by policy id) on [policies], in the host's domain order.
     * Policies without a value keep their current maximum with [fillFromCurrent]. With
     * [allowDefaultFloor], a policy whose minimum is not managed and lies above its new maximum
     * gets its lowest minimum, so the maximum can drop.
     */
    fun buildHostApplyRequest(
        policies: List<CpuPolicyInfo>,
        values: Map<Int, Int>,
        fillFromCurrent: Boolean,
        gpuPolicy: GpuPolicyInfo?,
        desiredGpu: Int?,
        allowDefaultFloor: Boolean,
        controls: ProfileControls,
    ): ApplyRequest {
        val gpu = lastCapabilities?.gpu
        val cpuMax = policies.map { policy ->
            val value = values[policy.id]
                ?: policy.currentMaxFreq.takeIf { fillFromCurrent && it > 0 }
                ?: throw IllegalArgumentException("No maximum for CPU ${policy.id}")
            // The stock maximum may lie off the table; the host takes the top of the table as stock.
            if (value == policy.observedMaxFreq && value !in policy.supportedFrequencies) {
                maxOf(value, policy.selectableMaxFreq).toLong()
            } else {
                value.toLong()
            }
        }
        val cpuMin = policies.mapIndexed { index, policy ->
            controls.minFrequencies[policy.id]?.toLong()
                ?: lastHostState?.cpuMin?.getOrNull(index)
                    ?.takeIf { allowDefaultFloor && it > cpuMax[index] }
                    ?.let { (policy.minimumCandidates + policy.supportedFrequencies).minOrNull()?.toLong() }
        }
        val gpuMax = desiredGpu?.takeIf { gpuPolicy != null }?.toLong()
        return ApplyRequest(
            cpuMax = cpuMax,
            gpuMax = gpuMax,
            cpuMin = cpuMin.takeIf { minimums -> minimums.any { it != null } }.orEmpty(),
            cpuGovernors = policies.map { controls.cpuGovernors[it.id] }.takeIf { governors -> governors.any { it != null } }.orEmpty(),
            gpuGovernor = controls.gpuGovernor.takeIf { gpuPolicy != null },
            // A GPU without a frequency table has no top to reset to; its observed maximum stands in.
            stabilizedStockCeiling = gpuPolicy?.takeIf { it.supportedFrequenciesHz.isEmpty() && gpu != null }
                ?.observedMaxFrequencyHz?.toLong()?.takeIf { gpuMax != null && gpuMax >= it },
            gpuId = gpu?.id,
            gpuMaxPath = gpu?.maxPath,
        )
    }

    /** Applies the tuner's current values of [state] as the manual profile (a manual request) and records the switch. */
    suspend fun applyManualValues(state: TunerState, trigger: String): Result<ApplyOutcome> =
        applyValues(
            policies = state.policies,
            maximums = state.currentValues,
            gpuPolicy = state.gpuPolicy,
            gpuMaximum = state.currentGpuMaxFrequencyHz,
            sourceNote = "virtual_manual",
            undoGeneration = allocateManualRequestToken(),
            controlSnapshot = state.currentControls,
        ).onSuccess { logProfileSwitch("virtual_manual", null, trigger) }

    /** Applies [profile] as the user's choice (a manual request) and records the switch. */
    suspend fun applyProfile(profile: PerformanceProfile, state: TunerState, trigger: String): Result<ApplyOutcome> =
        applyProfileValues(profile, state, undoGeneration = allocateManualRequestToken())
            .onSuccess { logProfileSwitch(profile.id, profile.name, trigger) }

    /** Applies [profile] over [state]'s policies; a policy the profile leaves out keeps its current maximum. */
    private suspend fun applyProfileValues(
        profile: PerformanceProfile,
        state: TunerState,
        undoGeneration: Long? = null,
        persistNormal: Boolean = true,
    ): Result<ApplyOutcome> =
        applyValues(
            policies = state.policies,
            maximums = state.policies.associate { it.id to (profile.maxFrequencies[it.id] ?: it.currentMaxFreq) },
            gpuPolicy = state.gpuPolicy,
            gpuMaximum = profile.gpuMaxFrequencyHz,
            isGpuStock = profile.id == "virtual_stock",
            sourceNote = profile.id,
            undoGeneration = undoGeneration,
            controlSnapshot = profile.controls,
            persistNormal = persistNormal,
        )

    /** Records a manual profile switch in the history; the name is looked up when not given. */
    suspend fun logProfileSwitch(profileId: String, profileName: String?, trigger: String) {
        historyLogger.append(
            ProfileSwitchHistoryEntry(
                timestampMillis = System.currentTimeMillis(),
                profileId = profileId,
                profileName = profileName ?: profileName(profileId) ?: profileId,
                trigger = trigger,
                isManual = true,
            ),
        )
    }

    // --- Sleep -----------------------------------------------------------------------------

    /**
     * Keeps what [state] has in effect for the wake, unless kept already, and applies [profile];
     * the normal settings stay.
     */
    suspend fun applySleepProfile(profile: PerformanceProfile, state: TunerState): Result<ApplyOutcome> {
        if (profileStorage.sleepRestoreValues.first().isEmpty()) {
            profileStorage.saveSleepRestore(
                StoredNormalSettings(state.actualValues, state.actualGpuMaxFrequencyHz, state.appliedControls, state.activeDisplayProfileId),
                gpuKnown = state.actualGpuMaxFrequencyHz != null,
                effective = profileStorage.effectiveProfileState.first(),
            )
        }
        return applyProfileValues(profile, state, persistNormal = false).onSuccess {
            profileStorage.saveEffectiveProfileState(EffectiveProfileState(profile.id, profile.name, EffectiveProfileSource.SLEEP))
        }
    }

    /** Applies what was in effect before sleep and forgets it; null when nothing was kept. */
    internal suspend fun restoreAfterSleep(state: TunerState): SleepRestoreApply? {
        val values = profileStorage.sleepRestoreValues.first().ifEmpty { return null }
        val profileId = profileStorage.sleepRestoreDisplayProfileId.first()
        val effective = profileStorage.sleepRestoreEffectiveProfile.first()
        val result = applyValues(
            policies = state.policies,
            maximums = values,
            gpuPolicy = state.gpuPolicy,
            // An unknown GPU value leaves the GPU as the sleep profile set it.
            gpuMaximum = profileStorage.sleepRestoreGpuValue.first().takeIf { profileStorage.sleepRestoreGpuKnown.first() },
            sourceNote = profileId,
            controlSnapshot = profileStorage.sleepRestoreControls.first() ?: ProfileControls(),
            persistNormal = false,
        ).map {
            profileStorage.saveEffectiveProfileState(effective)
            profileStorage.clearSleepRestore()
        }
        return SleepRestoreApply(result, profileId, effective)
    }

    // --- Profiles and assignments ---------------------------------------------------------------

    /** A new user profile from [state]'s current values. */
    suspend fun createProfile(name: String, state: TunerState): PerformanceProfile =
        profileStorage.createProfile(
            name = name,
            maxFrequencies = state.currentValues,
            gpuMaxFrequencyHz = state.currentGpuMaxFrequencyHz.takeIf { state.gpuPolicy != null },
            controls = state.currentControls,
        )

    /** Stores [state]'s current values in the user profile [id] under [name]; false when there is none. */
    suspend fun updateProfile(id: String, name: String, state: TunerState): Boolean {
        val profile = profileStorage.profiles.first().firstOrNull { it.id == id } ?: return false
        return profileStorage.updateProfile(
            profile.copy(
                name = name,
                maxFrequencies = state.currentValues,
                gpuMaxFrequencyHz = state.currentGpuMaxFrequencyHz.takeIf { state.gpuPolicy != null },
                controls = state.currentControls,
            ),
        )
    }

    suspend fun deleteProfile(id: String) = profileStorage.deleteProfile(id)

    /** Moves [id] one place back (negative [direction]) or forward among the shown profiles. */
    suspend fun moveProfile(id: String, direction: Int) {
        val ordered = orderedProfiles(
            profileStorage.profiles.first(),
            profileStorage.deletedBundledProfileIds.first(),
            profileStorage.displayOrder.first(),
        )
        profileStorage.moveProfile(ordered.map { it.id }, id, direction)
    }

    suspend fun selectProfile(id: String?) = profileStorage.setSelectedProfileId(id)

    /** True once the assignment is stored. */
    suspend fun saveAppProfileAssignment(assignment: AppProfileAssignment): Boolean {
        profileStorage.saveAppProfileAssignment(assignment)
        return assignment in profileStorage.appProfileAssignments.first()
    }

    /** False when the package had no assignment. */
    suspend fun deleteAppProfileAssignment(packageName: String): Boolean =
        profileStorage.deleteAppProfileAssignment(packageName)

    // --- Auto Tune ----------------------------------------------------------------------------

    /**
     * Starts the host's Auto Tune session for the run of [generation] at the top ceilings. A start
     * that fails, or whose run stopped meanwhile, stops what it started before it throws.
     */
    suspend fun startAutoTuneSession(packageName: String, targetFps: Int, generation: Long): AutoTuneContext {
        val startedHandle = Ref.ObjectRef<HostAutoSessionHandle?>()
        try {
            return processApplyMutex.withLock {
                if (!AdaptiveTuneRuntime.isCurrent(generation)) throw AdaptiveTuneSupersededException()
                val state = observeState().first()
                check(state.isPrivilegedHostAvailable) { state.privilegedHostError ?: "The privileged host is unavailable" }
                val base = AdaptiveFrequencyCeilings(
                    cpuKHz = state.policies.associate { it.id to it.selectableMaxFreq.toLong() },
                    gpuHz = state.gpuPolicy?.selectableMaxFrequencyHz?.toLong(),
                )
                val snapshot = withContext(Dispatchers.IO) {
                    hostClient.startAutoSession(
                        AutoSessionRequest(packageName, targetFps, baseline = autoStepRequest(state.policies, state.gpuPolicy, base)),
                    ).getOrThrow()
                }
                startedHandle.element = snapshot.handle
                snapshot.requireActive()
                val context = AutoTuneContext(
                    handle = checkNotNull(snapshot.handle),
                    targetFps = targetFps,
                    generation = generation,
                    policies = state.policies,
                    gpuPolicy = state.gpuPolicy,
                    // The host measures frames from SurfaceFlinger's frame times.
                    frameBackend = "SurfaceFlinger".takeIf { snapshot.capabilities?.frameMetrics == true },
                    ceilings = base,
                )
                autoTuneContexts[context.handle.sessionId] = context
                // A stop that came while the host started the session wins.
                if (!AdaptiveTuneRuntime.isCurrent(generation)) throw AdaptiveTuneSupersededException()
                refreshLiveValues()
                context
            }
        } catch (error: Throwable) {
            withContext(NonCancellable) { cleanupFailure(startedHandle, generation) }?.let(error::addSuppressed)
            throw error
        }
    }

    /** Writes one step's ceilings; a run that is no longer current writes nothing. */
    suspend fun applyAutoTuneStep(context: AutoTuneContext, ceilings: AdaptiveFrequencyCeilings) {
        processApplyMutex.withLock {
            if (!AdaptiveTuneRuntime.isCurrent(context.generation)) throw AdaptiveTuneSupersededException()
            // Actuators the step leaves out keep their ceilings.
            val next = AdaptiveFrequencyCeilings(context.ceilings.cpuKHz + ceilings.cpuKHz, ceilings.gpuHz ?: context.ceilings.gpuHz)
            withContext(Dispatchers.IO) {
                hostClient.applyAutoStep(context.handle, autoStepRequest(context.policies, context.gpuPolicy, next)).getOrThrow()
            }.requireActive()
            context.ceilings = next
            refreshLiveValues()
        }
    }

    private fun autoStepRequest(policies: List<CpuPolicyInfo>, gpuPolicy: GpuPolicyInfo?, ceilings: AdaptiveFrequencyCeilings) =
        ApplyRequest(
            cpuMax = policies.map { ceilings.cpuKHz[it.id] ?: it.currentMaxFreq.toLong() },
            gpuMax = ceilings.gpuHz?.takeIf { gpuPolicy != null },
            maximumsOnly = true,
            gpuId = lastCapabilities?.gpu?.id,
            gpuMaxPath = lastCapabilities?.gpu?.maxPath,
        )

    /** Stops [context]'s session, or with [forceGlobalPreemption] whatever session the host runs. */
    suspend fun stopAutoTuneSession(context: AutoTuneContext?, forceGlobalPreemption: Boolean = false) {
        processApplyMutex.withLock {
            val snapshot = withContext(Dispatchers.IO) { stopped(forceGlobalPreemption || context == null, context) }
            if (context == null || forceGlobalPreemption) {
                snapshot.validateGlobalAutoTuneRestoration()
                autoTuneContexts.clear()
            } else {
                snapshot.validateAutoTuneRestoration(context.handle.sessionId, context.handle.hostEpoch)
                autoTuneContexts.remove(context.handle.sessionId, context)
            }
            refreshLiveValues()
        }
    }

    /**
     * Ends the current Auto Tune run and makes sure the host runs no session and put the ceilings
     * back. A coordinator whose [expectedCoordinatorLease] ended stops nothing.
     */
    suspend fun ensureAutoTuneStopped(reason: String, expectedCoordinatorLease: Long? = null): Result<Unit> =
        runCatching {
            processApplyMutex.withLock {
                if (expectedCoordinatorLease != null && !AdaptiveTuneRuntime.isCoordinatorCurrent(expectedCoordinatorLease)) {
                    throw AdaptiveTuneSupersededException()
                }
                AdaptiveTuneRuntime.stopCurrent(AdaptiveTuneTermination.STOPPED, reason)
                val known = autoTuneContexts.values.firstOrNull()
                val snapshot = withContext(Dispatchers.IO) { stopAutoSessionSnapshot(this@PerformanceRepository, known?.handle) }
                known?.let { snapshot.validateAutoTuneRestoration(it.handle.sessionId, it.handle.hostEpoch) }
                    ?: snapshot.validateGlobalAutoTuneRestoration()
                autoTuneContexts.clear()
                refreshLiveValues()
            }
        }

    companion object {
        /** Serialises the process's hardware changes: applies, and Auto Tune starts, steps and stops. */
        val processApplyMutex = Mutex()

        private val manualRequests = AtomicLong()
        private val liveRefresh = MutableStateFlow(0)

        // One host serves the process, so what it last reported is shared by every repository.
        @Volatile private var lastCapabilities: HostCapabilities? = null
        @Volatile private var lastHostState: HostState? = null
        @Volatile private var lastRequestedControls: ProfileControls? = null

        /** A token for a manual request; each new one supersedes those before it. */
        fun allocateManualRequestToken(): Long = manualRequests.incrementAndGet()

        fun isManualRequestCurrent(token: Long): Boolean = manualRequests.get() == token
    }
}

/** Host values in kHz and Hz fit an Int; one that does not is a fault, not a value to wrap. */
internal fun Long.toIntChecked(): Int = Math.toIntExact(this)

/** The host runs no Auto Tune session and put the ceilings back. */
internal fun HostAutoSessionSnapshot.validateGlobalAutoTuneRestoration() {
    check(status != HostTelemetrySessionStatus.ACTIVE) { "An Auto Tune session is still running" }
    check(restoreComplete) { message ?: "Auto Tune ceilings were not restored" }
}

/** The session [sessionId] of the host run [hostEpoch] ended and put its ceilings back. */
internal fun HostAutoSessionSnapshot.validateAutoTuneRestoration(sessionId: String, hostEpoch: Long) {
    check(this.sessionId == sessionId && this.hostEpoch == hostEpoch) { "The host answered for another Auto Tune session" }
    validateGlobalAutoTuneRestoration()
}
