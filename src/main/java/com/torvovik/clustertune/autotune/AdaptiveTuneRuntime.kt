package com.torvovik.clustertune.autotune

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The process's one Auto Tune run. Each run gets a generation: a run that was stopped or replaced
 * is no longer current, so its late results are dropped. The app profile coordinator that starts
 * runs holds a lease in the same way, so a coordinator that was replaced stops nothing.
 */
object AdaptiveTuneRuntime {
    private val mutableState = MutableStateFlow(AdaptiveTuneRuntimeState())
    val state: StateFlow<AdaptiveTuneRuntimeState> = mutableState.asStateFlow()

    private var generation = 0L
    private var leases = 0L
    private var coordinatorLease: Long? = null

    /** Starts a run for [packageName] at [targetFps]; the run before it is no longer current. */
    @Synchronized
    fun begin(packageName: String, targetFps: Int): Long {
        mutableState.value = AdaptiveTuneRuntimeState(
            active = true,
            packageName = packageName,
            targetFps = targetFps,
            status = AdaptiveTuneStatus.WARMING_UP,
        )
        return ++generation
    }

    @Synchronized
    fun isCurrent(generation: Long): Boolean = generation == this.generation && mutableState.value.active

    /** Publishes a change of the run of [generation]; false, publishing nothing, once it is not current. */
    @Synchronized
    fun update(generation: Long, transform: (AdaptiveTuneRuntimeState) -> AdaptiveTuneRuntimeState): Boolean {
        if (!isCurrent(generation)) return false
        mutableState.value = transform(mutableState.value).copy(active = true)
        return true
    }

    /** Ends the run of [generation] with why it ended; false when it was no longer current. */
    @Synchronized
    fun finish(generation: Long, reason: AdaptiveTuneTermination, message: String? = null): Boolean {
        if (!isCurrent(generation)) return false
        end(reason, message)
        return true
    }

    /** Ends whatever run is current, e.g. when its app leaves or Auto Tune is switched off. */
    @Synchronized
    fun stopCurrent(reason: AdaptiveTuneTermination, message: String? = null) {
        if (mutableState.value.active) end(reason, message)
    }

    private fun end(reason: AdaptiveTuneTermination, message: String?) {
        mutableState.value = mutableState.value.copy(
            active = false,
            status = AdaptiveTuneStatus.STOPPED,
            reason = reason,
            message = message,
        )
    }

    /** Makes the caller the coordinator; the lease of the one before it ends. */
    @Synchronized
    fun acquireCoordinatorLease(): Long = (++leases).also { coordinatorLease = it }

    @Synchronized
    fun releaseCoordinatorLease(lease: Long) {
        if (coordinatorLease == lease) coordinatorLease = null
    }

    @Synchronized
    fun isCoordinatorCurrent(lease: Long): Boolean = coordinatorLease == lease
}
