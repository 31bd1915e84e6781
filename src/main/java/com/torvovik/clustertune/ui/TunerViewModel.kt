package com.torvovik.clustertune.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.api.AccessDecision
import com.torvovik.clustertune.api.AppAccessPrompt
import com.torvovik.clustertune.apps.AppDetectionService
import com.torvovik.clustertune.data.PerformanceRepository
import com.torvovik.clustertune.model.AppAccessItem
import com.torvovik.clustertune.model.AppColorSource
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.AppSettings
import com.torvovik.clustertune.model.InstalledAppInfo
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileControls
import com.torvovik.clustertune.model.ProfileSource
import com.torvovik.clustertune.model.ProfileSwitchHistoryEntry
import com.torvovik.clustertune.model.TileInteractionBehavior
import com.torvovik.clustertune.model.TunerState
import com.torvovik.clustertune.overlay.OverlayHostService
import com.torvovik.clustertune.overlay.OverlayPermission
import com.torvovik.clustertune.sleep.SleepProfileMonitorService
import com.torvovik.clustertune.tile.QuickSettingsTileRefresher
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The main app's state and actions, through [container]'s repository and stores. The activity's
 * default factory makes it from the application with a container of its own; a service passes
 * its container and keeps closing it itself.
 */
class TunerViewModel(val container: AppContainer) : AndroidViewModel(container.appContext as Application) {
    constructor(application: Application) : this(AppContainer(application)) {
        addCloseable { container.close() }
    }

    private val app: Application get() = getApplication()
    private val repository = container.repository

    val state: StateFlow<TunerState> = repository.observeState()
        .catch { report(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TunerState())
    val settings: StateFlow<AppSettings> =
        container.settingsStorage.settings.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppSettings())
    /** Newest first. */
    val history: StateFlow<List<ProfileSwitchHistoryEntry>> = container.profileStorage.profileSwitchHistory
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val appAccessItems: StateFlow<List<AppAccessItem>> = container.appAccess.entries
        .map { entries ->
            entries.map { AppAccessItem(it.packageName, it.label, it.decision == AccessDecision.ALLOWED, it.lastUsedAtMillis) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _installedApps = MutableStateFlow<List<InstalledAppInfo>>(emptyList())
    val installedApps: StateFlow<List<InstalledAppInfo>> = _installedApps.asStateFlow()
    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    private val _applyingProfileId = MutableStateFlow<String?>(null)
    /** The profile being applied (its chip shows a spinner), or null. */
    val applyingProfileId: StateFlow<String?> = _applyingProfileId.asStateFlow()
    private var applyToken = 0L

    fun consumeStatusMessage() {
        _statusMessage.value = null
    }

    fun consumeErrorMessage() {
        _errorMessage.value = null
    }

    private fun report(error: Throwable) {
        Log.w(TAG, "Action failed", error)
        _errorMessage.value = error.message ?: error.javaClass.simpleName
    }

    /** Runs [block] in the view model's scope; its message becomes the status, its failure the error. */
    private fun launchReporting(block: suspend () -> String?) {
        viewModelScope.launch {
            try {
                block()?.let { _statusMessage.value = it }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                report(error)
            }
        }
    }

    // --- Live state, apps --------------------------------------------------------------------

    fun refreshLiveState() = repository.refreshLiveValues()

    fun refreshInstalledApps() = launchReporting {
        _installedApps.value = container.installedAppRepository.loadInstalledApps()
        null
    }

    // --- Applying ----------------------------------------------------------------------------

    /** Marks [profileId] as being applied; the token ends it unless a later apply began. */
    fun beginApplyingProfile(profileId: String): Long = synchronized(this) {
        _applyingProfileId.value = profileId
        ++applyToken
    }

    fun finishApplyingProfile(token: Long) = synchronized(this) {
        if (token == applyToken) _applyingProfileId.value = null
    }

    /** Applies the edited values of [values] as the manual profile. */
    fun applyValues(values: TunerState) = launchReporting {
        repository.applyManualValues(values, TRIGGER).applied()
        "Applied"
    }

    fun applyProfile(profile: PerformanceProfile) = launchReporting {
        val token = beginApplyingProfile(profile.id)
        try {
            repository.applyProfile(profile, state.value, TRIGGER).applied()
            repository.selectProfile(profile.id)
            "Applied ${profile.name}"
        } finally {
            finishApplyingProfile(token)
        }
    }

    // The hardware changed even when the normal settings could not be stored, so the tile follows.
    private fun Result<PerformanceRepository.ApplyOutcome>.applied() {
        val outcome = getOrThrow()
        QuickSettingsTileRefresher.requestUpdate(app)
        outcome.persistenceError?.let { throw IllegalStateException("Applied, but the settings could not be saved", it) }
    }

    // --- Profiles ----------------------------------------------------------------------------

    fun createUserProfile(name: String, values: TunerState) = launchReporting {
        requireUnusedName(name)
        repository.createProfile(name, values)
        "Saved $name"
    }

    /** Stores [values] and [newName] in the user profile named [currentName]. */
    fun updateProfile(currentName: String, newName: String, values: TunerState) = launchReporting {
        val profile = profileNamed(currentName) { it.isEditable }
        requireUnusedName(newName, profile.id)
        check(repository.updateProfile(profile.id, newName, values)) { "$currentName is not a saved profile" }
        "Saved $newName"
    }

    fun deleteProfile(name: String) = launchReporting {
        repository.deleteProfile(profileNamed(name) { it.isDeletable }.id)
        "Deleted $name"
    }

    /** Moves the profile [name] one place back (negative [direction]) or forward. */
    fun moveProfile(name: String, direction: Int) = launchReporting {
        repository.moveProfile(profileNamed(name) { it.source != ProfileSource.VIRTUAL }.id, direction)
        null
    }

    // The screens name profiles by their names; the first shown one that may be changed is meant.
    private fun profileNamed(name: String, allowed: (PerformanceProfile) -> Boolean): PerformanceProfile =
        checkNotNull(state.value.displayProfiles.firstOrNull { it.name == name && allowed(it) }) { "No profile $name" }

    // A name must name one profile, since the actions above find profiles by name.
    private fun requireUnusedName(name: String, ownId: String? = null) =
        require(state.value.displayProfiles.none { it.name == name && it.id != ownId }) { "A profile named $name already exists" }

    fun resetProfiles() = launchReporting {
        container.profileStorage.resetProfiles()
        "Profiles reset"
    }

    // --- App assignments ---------------------------------------------------------------------

    /**
     * Stores what applies while [packageName] is visible: the profile [profileId], or else the
     * custom values or the Auto Tune target. True once stored.
     */
    suspend fun saveAppProfileAssignmentAwait(
        packageName: String,
        appLabel: String,
        profileId: String?,
        customValues: Map<Int, Int> = emptyMap(),
        customGpuMaxFrequencyHz: Int? = null,
        controls: ProfileControls = ProfileControls(),
        autoTuneTargetFps: Int? = null,
    ): Boolean {
        val saved = repository.saveAppProfileAssignment(
            AppProfileAssignment(packageName, appLabel, profileId, customValues, customGpuMaxFrequencyHz, controls, autoTuneTargetFps),
        )
        // Assignments apply only while app detection runs.
        startAppDetection()
        return saved
    }

    /** The same, under the names the overlay's apply-current path uses. */
    suspend fun saveAppProfileAssignmentAwait(
        packageName: String,
        appLabel: String,
        profileId: String?,
        customMaxFrequencies: Map<Int, Int>,
        customGpuFrequencyHz: Int?,
        controls: ProfileControls,
    ): Boolean = saveAppProfileAssignmentAwait(packageName, appLabel, profileId, customMaxFrequencies, customGpuFrequencyHz, controls, null)

    /** False when the package had no assignment. */
    suspend fun deleteAppProfileAssignmentAwait(packageName: String): Boolean =
        repository.deleteAppProfileAssignment(packageName)

    fun saveAppProfileAssignment(app: InstalledAppInfo, profile: PerformanceProfile) = launchReporting {
        check(saveAppProfileAssignmentAwait(app.packageName, app.label, profile.id)) { "The profile of ${app.label} was not saved" }
        "${app.label}: ${profile.name}"
    }

    fun deleteAppProfileAssignment(packageName: String) = launchReporting {
        deleteAppProfileAssignmentAwait(packageName)
        "Profile removed"
    }

    private fun startAppDetection() {
        runCatching { AppDetectionService.start(app) }.onFailure { Log.i(TAG, "App detection could not be started", it) }
    }

    // --- Settings ----------------------------------------------------------------------------

    private fun updateSettings(transform: (AppSettings) -> AppSettings) = launchReporting {
        container.settingsStorage.update(transform)
        null
    }

    fun setUsePercentages(enabled: Boolean) = updateSettings { it.copy(usePercentages = enabled) }

    fun setAutoTuneEnabled(enabled: Boolean) = launchReporting {
        container.settingsStorage.setAutoTuneEnabled(enabled)
        if (enabled) startAppDetection()
        null
    }

    /** The edge picker needs app detection and the overlay permission, which is asked for here. */
    fun setLeftEdgeProfilePickerEnabled(enabled: Boolean) = launchReporting {
        container.settingsStorage.update { it.copy(leftEdgeProfilePickerEnabled = enabled) }
        if (enabled) {
            startAppDetection()
            if (OverlayPermission.canDrawOverlays(app)) {
                OverlayHostService.showEdgeHandle(app)
            } else {
                app.startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${app.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
        null
    }

    fun setApplyLastProfileOnBoot(enabled: Boolean) = updateSettings { it.copy(applyLastProfileOnBoot = enabled) }

    fun setSleepProfileEnabled(enabled: Boolean) = launchReporting {
        container.settingsStorage.update { it.copy(sleepProfileEnabled = enabled) }
        if (enabled) SleepProfileMonitorService.start(app)
        null
    }

    fun setSleepProfileId(profileId: String) = updateSettings { it.copy(sleepProfileId = profileId) }

    fun setShowProfileNameOnSwitch(enabled: Boolean) = updateSettings { it.copy(showProfileNameOnSwitch = enabled) }

    fun setProfileSwitchHistoryLimit(limit: Int) = updateSettings { it.copy(profileSwitchHistoryLimit = limit) }

    fun setTileInteractionBehavior(behavior: TileInteractionBehavior) = updateSettings { it.copy(tileInteractionBehavior = behavior) }

    /** Null lets the resolver take the first method that probes available. */
    fun setPrivilegedExecutionMethodId(methodId: String?) = updateSettings { it.copy(privilegedExecutionMethodId = methodId) }

    fun setColorSource(source: AppColorSource) = launchReporting { container.settingsStorage.setColorSource(source); null }

    fun setAccentColor(color: Int) = launchReporting { container.settingsStorage.setAccentColor(color); null }

    fun setCustomAccentColor(color: Int) = launchReporting { container.settingsStorage.setCustomAccentColor(color); null }

    // --- App access --------------------------------------------------------------------------

    /** Allows or denies the app, as its access prompt would, history entry included. */
    fun setAppAccess(item: AppAccessItem, enabled: Boolean) = launchReporting {
        AppAccessPrompt.record(container, item.packageName, item.label, if (enabled) AccessDecision.ALLOWED else AccessDecision.DENIED)
        null
    }

    /** The app asks again on its next call. */
    fun removeAppAccess(item: AppAccessItem) = launchReporting {
        container.appAccess.remove(item.packageName)
        "Removed ${item.label}"
    }

    private companion object {
        const val TAG = "ClusterTune"
        const val TRIGGER = "ClusterTune app"
    }
}
