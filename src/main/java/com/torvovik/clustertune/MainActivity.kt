/*
 * Builds the tuner's view model and shows one of two screens: the tuner by default, or the
 * settings while a saveable flag is set. onCreate first makes every callback object from that one
 * view model, then sets the Compose content. The content collects the view model's flows, reads
 * live values again on each resume, and switches screens through the flag, which the back key
 * clears.
 */
package com.torvovik.clustertune

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torvovik.clustertune.model.ProfileSource
import com.torvovik.clustertune.ui.SettingsScreen
import com.torvovik.clustertune.ui.TunerScreen
import com.torvovik.clustertune.ui.TunerViewModel
import com.torvovik.clustertune.ui.theme.ClusterTuneTheme

/** The app's window: the tuner, and the settings over it. */
class MainActivity : ComponentActivity() {
    // The default factory builds the view model from the application.
    private val viewModel: TunerViewModel by ViewModelLazy(
        TunerViewModel::class,
        ViewModelStoreProducer(this),
        DefaultFactoryProducer(this),
        CreationExtrasProducer(null, this),
    )

    /**
     * The callbacks are built here, before setContent, so each screen always gets the same objects
     * tied to the one view model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Named, because inside the DisposableEffect block `this` is the effect scope and not the
        // activity.
        val activity = this
        // Made once, so the screens get the same callbacks on every recomposition.
        val applyValues = viewModel::applyValues
        val applyProfile = viewModel::applyProfile
        val createProfile = CreateUserProfileAction(viewModel)
        val updateProfile = UpdateProfileAction(viewModel)
        val deleteProfile = DeleteProfileAction(viewModel)
        val moveProfile = MoveProfileAction(viewModel)
        val saveAppAssignment = viewModel::saveAppProfileAssignment
        val deleteAppAssignment = DeleteAppProfileAssignmentAction(viewModel)
        val refreshInstalledApps = RefreshInstalledAppsAction(viewModel)
        val consumeStatus = ConsumeStatusMessageAction(viewModel)
        val consumeError = ConsumeErrorMessageAction(viewModel)
        val setAutoTune = SetAutoTuneEnabledAction(viewModel)
        val setAppAccess = SetAppAccessAction(viewModel)
        val removeAppAccess = RemoveAppAccessAction(viewModel)
        val setAccentColor = SetAccentColorAction(viewModel)
        val setCustomAccentColor = SetCustomAccentColorAction(viewModel)
        val setColorSource = SetColorSourceAction(viewModel)
        val refreshLiveState = RefreshLiveStateAction(viewModel)
        setContent {
            // These collections pause while the activity is below STARTED and resume with it, so
            // the screens show the latest state and settings on return.
            val state by viewModel.state.collectAsStateWithLifecycle()
            val settings by viewModel.settings.collectAsStateWithLifecycle()
            // Live values change outside the app, so they are read again whenever it comes back.
            DisposableEffect(activity) {
                // A new observer is also brought up to the current lifecycle state, so it sees
                // ON_RESUME even when it is added after the activity has resumed.
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) refreshLiveState()
                }
                activity.lifecycle.addObserver(observer)
                // This object is the effect's result; it runs when the effect leaves the
                // composition or its activity key changes.
                LifecycleObserverDisposer(activity, observer)
            }
            // Saved with the instance state, so a recreated activity, such as after rotation,
            // reopens the same screen.
            var showingSettings by rememberSaveable { mutableStateOf(false) }
            // Enabled only while settings show, so in the tuner the back key keeps its default
            // handling.
            BackHandler(enabled = showingSettings) { showingSettings = false }
            // Both screens sit inside the theme, which follows each new settings value.
            ClusterTuneTheme(settings) {
                if (showingSettings) {
                    // Collected only while the settings screen is composed, so this flow is not
                    // collected while the tuner shows.
                    val appAccessItems by viewModel.appAccessItems.collectAsStateWithLifecycle()
                    // Only non-virtual profiles are offered here, whereas the tuner screen gets
                    // the whole state.
                    SettingsScreen(
                        settings = settings,
                        profiles = state.displayProfiles.filter { it.source != ProfileSource.VIRTUAL },
                        appAccessItems = appAccessItems,
                        onUsePercentagesChange = viewModel::setUsePercentages,
                        onAutoTuneEnabledChange = setAutoTune,
                        onLeftEdgeProfilePickerChange = viewModel::setLeftEdgeProfilePickerEnabled,
                        onTileInteractionBehaviorChange = viewModel::setTileInteractionBehavior,
                        onApplyLastProfileOnBootChange = viewModel::setApplyLastProfileOnBoot,
                        onSleepProfileEnabledChange = viewModel::setSleepProfileEnabled,
                        onSleepProfileSelected = viewModel::setSleepProfileId,
                        onShowProfileNameOnSwitchChange = viewModel::setShowProfileNameOnSwitch,
                        onHistoryLimitChange = viewModel::setProfileSwitchHistoryLimit,
                        onResetProfiles = viewModel::resetProfiles,
                        onExecutionMethodChange = viewModel::setPrivilegedExecutionMethodId,
                        onSetAppAccess = setAppAccess,
                        onRemoveAppAccess = removeAppAccess,
                        onSetAccentColor = setAccentColor,
                        onSetCustomAccentColor = setCustomAccentColor,
                        onSetColorSource = setColorSource,
                        onDone = { showingSettings = false },
                    )
                } else {
                    // These flows are collected only while the tuner is composed, and their
                    // collection stops when the settings open.
                    val installedApps by viewModel.installedApps.collectAsStateWithLifecycle()
                    val history by viewModel.history.collectAsStateWithLifecycle()
                    val statusMessage by viewModel.statusMessage.collectAsStateWithLifecycle()
                    val errorMessage by viewModel.errorMessage.collectAsStateWithLifecycle()
                    val applyingProfileId by viewModel.applyingProfileId.collectAsStateWithLifecycle()
                    // Opening settings only sets the flag; the next recomposition then swaps in
                    // the settings screen.
                    TunerScreen(
                        state = state,
                        settings = settings,
                        installedApps = installedApps,
                        history = history,
                        statusMessage = statusMessage,
                        errorMessage = errorMessage,
                        applyingProfileId = applyingProfileId,
                        onApplyValues = applyValues,
                        onApplyProfile = applyProfile,
                        onCreateProfile = createProfile,
                        onUpdateProfile = updateProfile,
                        onDeleteProfile = deleteProfile,
                        onMoveProfile = moveProfile,
                        onSaveAppAssignment = saveAppAssignment,
                        onDeleteAppAssignment = deleteAppAssignment,
                        onRefreshInstalledApps = refreshInstalledApps,
                        onConsumeStatusMessage = consumeStatus,
                        onConsumeErrorMessage = consumeError,
                        onOpenSettings = { showingSettings = true },
                    )
                }
            }
        }
    }
}
