/*
 * Builds the main three-tab screen and keeps the user's unapplied edits local to it. TunerScreen
 * holds the selected tab and a snackbar host, and composes only the chosen tab; incoming status
 * and error messages are consumed and then queued for display. ProfilesTab copies the incoming
 * TunerState into an edit buffer, lays the buffer's three value fields over the live state, and
 * hands that merged state to the apply, create and update callbacks. AppsTab turns installed apps
 * and assignments into a sectioned list with a letter rail, and HistoryTab lists switch events and
 * exports them through a share chooser. Dialogs are driven by nullable local state and close when
 * it is set back to null.
 */
package com.torvovik.clustertune.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.torvovik.clustertune.R
import com.torvovik.clustertune.logging.createHistoryShareIntent
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.AppSettings
import com.torvovik.clustertune.model.InstalledAppInfo
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileSource
import com.torvovik.clustertune.model.ProfileSwitchHistoryEntry
import com.torvovik.clustertune.model.TunerState
import com.torvovik.clustertune.ui.designsystem.component.CtIcon
import com.torvovik.clustertune.ui.designsystem.component.CtModalScaffold
import com.torvovik.clustertune.ui.designsystem.component.CtRowSurface
import com.torvovik.clustertune.ui.designsystem.component.CtSelectionIndicator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Short alias for a holder whose members are either called as composables or passed as slot
 * content in the code below.
 */
private val Singletons = ComposableSingletonsTunerScreen

/**
 * The main screen: the profiles tab (cluster and GPU cards, profile chips, apply and profile
 * editing), the apps tab (per-app profiles) and the history tab. Edited values stay in the
 * screen until applied or saved; the callbacks take them as a [TunerState].
 */
@Composable
fun TunerScreen(
    state: TunerState,
    settings: AppSettings,
    installedApps: List<InstalledAppInfo>,
    history: List<ProfileSwitchHistoryEntry>,
    statusMessage: String?,
    errorMessage: String?,
    applyingProfileId: String?,
    onApplyValues: (TunerState) -> Unit,
    onApplyProfile: (PerformanceProfile) -> Unit,
    onCreateProfile: (String, TunerState) -> Unit,
    onUpdateProfile: (String, String, TunerState) -> Unit,
    onDeleteProfile: (String) -> Unit,
    onMoveProfile: (String, Int) -> Unit,
    onSaveAppAssignment: (InstalledAppInfo, PerformanceProfile) -> Unit,
    onDeleteAppAssignment: (String) -> Unit,
    onRefreshInstalledApps: () -> Unit,
    onConsumeStatusMessage: () -> Unit,
    onConsumeErrorMessage: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // rememberSaveable keeps the chosen tab across configuration changes; the MainTab enum value
    // goes into the saved state as it is.
    var tab by rememberSaveable { mutableStateOf(MainTab.PROFILES) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Each call starts its own coroutine, so the caller never waits for the snackbar; a message
    // that arrives while another snackbar is up waits in the host state until that one is
    // dismissed.
    val showMessage: (String) -> Unit = { message -> scope.launch { snackbarHostState.showSnackbar(message) } }
    // Each message is consumed as soon as it is queued, so it shows once.
    LaunchedEffect(statusMessage) { statusMessage?.let { onConsumeStatusMessage(); showMessage(it) } }
    // The effect restarts only when the key value changes, so an equal error text that was never
    // changed in between is not shown a second time.
    LaunchedEffect(errorMessage) { errorMessage?.let { onConsumeErrorMessage(); showMessage(it) } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = onOpenSettings, modifier = Modifier.testTag(TunerScreenTestTags.SETTINGS)) {
                        Singletons.settingsIcon()
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // The bar follows the declaration order of MainTab; the three `when` blocks below
                // are exhaustive, so a new entry will not compile until it has a tag, an icon and
                // a label.
                MainTab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = tab == entry,
                        onClick = { tab = entry },
                        modifier = Modifier.testTag(
                            when (entry) {
                                MainTab.PROFILES -> TunerScreenTestTags.TAB_PROFILES
                                MainTab.APPS -> TunerScreenTestTags.TAB_APPS
                                MainTab.HISTORY -> TunerScreenTestTags.TAB_HISTORY
                            },
                        ),
                        icon = when (entry) {
                            MainTab.PROFILES -> Singletons.profilesTabIcon
                            MainTab.APPS -> Singletons.appsTabIcon
                            MainTab.HISTORY -> Singletons.historyTabIcon
                        },
                        label = when (entry) {
                            MainTab.PROFILES -> Singletons.profilesTabLabel
                            MainTab.APPS -> Singletons.appsTabLabel
                            MainTab.HISTORY -> Singletons.historyTabLabel
                        },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // Only the selected tab is composed, so leaving a tab discards its remembered state:
            // unapplied edits on the profiles tab are lost, and returning to the apps tab triggers
            // another refresh.
            when (tab) {
                MainTab.PROFILES -> ProfilesTab(
                    state, settings, applyingProfileId, onApplyValues, onApplyProfile,
                    onCreateProfile, onUpdateProfile, onDeleteProfile, onMoveProfile,
                )
                MainTab.APPS -> AppsTab(state, installedApps, onSaveAppAssignment, onDeleteAppAssignment, onRefreshInstalledApps)
                MainTab.HISTORY -> HistoryTab(history, showMessage)
            }
        }
    }
}

/**
 * Which profile dialog is open; Edit and Delete carry the profile as it was when its button was
 * tapped.
 */
private sealed interface ProfileDialog {
    data object Create : ProfileDialog
    data class Edit(val profile: PerformanceProfile) : ProfileDialog
    data class Delete(val profile: PerformanceProfile) : ProfileDialog
}

/**
 * Shows the cluster and GPU cards, the profile chips and the action row. Card changes write only
 * into `edited`, and all three profile actions read `values`, so nothing reaches the callbacks
 * until Apply or a dialog confirms.
 */
@Composable
private fun ProfilesTab(
    state: TunerState,
    settings: AppSettings,
    applyingProfileId: String?,
    onApplyValues: (TunerState) -> Unit,
    onApplyProfile: (PerformanceProfile) -> Unit,
    onCreateProfile: (String, TunerState) -> Unit,
    onUpdateProfile: (String, String, TunerState) -> Unit,
    onDeleteProfile: (String) -> Unit,
    onMoveProfile: (String, Int) -> Unit,
) {
    // The edits start over whenever the values in effect change (an apply, a profile switch).
    var edited by remember(state.currentValues, state.currentGpuMaxFrequencyHz, state.currentControls) {
        // The whole state is stored, but only its three value fields are read back below; the rest
        // always comes fresh from `state`.
        mutableStateOf(state)
    }
    // Layering the edits over the live state keeps the policies, profiles and loading flag
    // current. For example, a new profile list that arrives while a slider is mid-edit shows up
    // without dropping that edit.
    val values = state.copy(
        currentValues = edited.currentValues,
        currentGpuMaxFrequencyHz = edited.currentGpuMaxFrequencyHz,
        currentControls = edited.currentControls,
    )
    // Profile editing acts on the profile last picked, or else the one in effect.
    val target = state.displayProfiles.firstOrNull { it.id == (state.selectedDisplayProfileId ?: state.activeDisplayProfileId) }
    // Plain remember, so an open dialog is closed again after a configuration change.
    var dialog by remember { mutableStateOf<ProfileDialog?>(null) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The privileged host error, when present, is the first row of the list, above the loading
        // row and the cards.
        state.privilegedHostError?.let { error ->
            item { Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        }
        if (state.isLoading) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Singletons.scanningIndicator()
                    Singletons.scanningClustersMessage()
                }
            }
        }
        // Keying by policy id keeps each card's own composition state tied to its policy if the
        // list changes order.
        items(state.policies, key = { it.id }) { policy ->
            val controls = values.currentControls
            Box(Modifier.testTag(TunerScreenTestTags.cluster(policy.id))) {
                TunerPolicyCard(
                    policy = policy,
                    value = values.currentValues[policy.id] ?: policy.currentMaxFreq,
                    onValueChanged = { edited = edited.copy(currentValues = edited.currentValues + (policy.id to it)) },
                    percentEnabled = settings.usePercentages,
                    boostDisplayValue = state.actualValues[policy.id] ?: policy.currentMaxFreq,
                    stockMinimum = controls.minFrequencies[policy.id],
                    onStockRangeChanged = { minimum, maximum ->
                        edited = edited.copy(
                            currentValues = edited.currentValues + (policy.id to maximum),
                            currentControls = edited.currentControls.withMinimum(policy.id, minimum),
                        )
                    },
                    selectedGovernor = controls.cpuGovernors[policy.id],
                    onGovernorSelected = if (policy.governorPath != null) {
                        { edited = edited.copy(currentControls = edited.currentControls.withGovernor(policy.id, it)) }
                    } else {
                        // With no governorPath, no governor change can be recorded for this
                        // policy.
                        null
                    },
                )
            }
        }
        // The GPU card appears only when the state has a GPU policy.
        state.gpuPolicy?.let { gpu ->
            item {
                // Until the user touches the GPU slider and the state has no GPU value, the card
                // shows the policy's selectable maximum; the raw value falls back to this same
                // number when no actual value is known.
                val value = values.currentGpuMaxFrequencyHz ?: gpu.selectableMaxFrequencyHz
                Box(Modifier.testTag(TunerScreenTestTags.GPU_CARD)) {
                    TunerGpuPolicyCard(
                        policy = gpu,
                        value = value,
                        rawValue = state.actualGpuMaxFrequencyHz ?: value,
                        onValueChanged = { edited = edited.copy(currentGpuMaxFrequencyHz = it) },
                        selectedGovernor = values.currentControls.gpuGovernor,
                        onGovernorSelected = if (gpu.governorPath != null) {
                            { edited = edited.copy(currentControls = edited.currentControls.copy(gpuGovernor = it)) }
                        } else {
                            // The GPU governor follows the same rule as the CPU one: without a
                            // governorPath it cannot be changed.
                            null
                        },
                    )
                }
            }
        }
        item {
            val profiles = state.displayProfiles
            // A fixed 56dp box keeps the row the same height whether it holds the message or the
            // chips.
            if (profiles.isEmpty()) {
                Box(Modifier.fillMaxWidth().height(56.dp)) { Singletons.noProfilesMessage() }
            } else {
                // The chip content is built once from the whole list and then invoked for each
                // index inside the row.
                val chip = ProfileChipItem(profiles, false, state, applyingProfileId, onApplyProfile, false)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys are profile ids, and a lazy list rejects duplicate keys, so ids must be
                    // unique among the displayed profiles; a null profile maps to an empty key.
                    items(
                        profiles.size,
                        key = ProfileChipsItemKey({ _, profile -> profile?.id.orEmpty() }, profiles),
                        contentType = ProfileChipsContentType(profiles),
                    ) { index -> chip(this, index) }
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Apply sends the merged values, edits included, and stays disabled while the
                // state is loading.
                Button(
                    onClick = { onApplyValues(values) },
                    enabled = !state.isLoading,
                    modifier = Modifier.testTag(TunerScreenTestTags.APPLY),
                    content = Singletons.applyLabel,
                )
                Spacer(Modifier.weight(1f))
                // Creating a profile is always offered; the values on screen become its contents.
                IconButton(onClick = { dialog = ProfileDialog.Create }, modifier = Modifier.testTag(TunerScreenTestTags.NEW_PROFILE)) {
                    CtIcon(vector = Icons.Outlined.Add, contentDescription = "New profile")
                }
                if (target != null && target.isEditable) {
                    IconButton(onClick = { dialog = ProfileDialog.Edit(target) }, modifier = Modifier.testTag(TunerScreenTestTags.RENAME_PROFILE)) {
                        CtIcon(vector = Icons.Outlined.Edit, contentDescription = "Edit profile")
                    }
                }
                // Moving passes the profile's name and a step of -1 (back) or +1 (forward), and is
                // offered for every profile whose source is not VIRTUAL.
                if (target != null && target.source != ProfileSource.VIRTUAL) {
                    IconButton(onClick = { onMoveProfile(target.name, -1) }, modifier = Modifier.testTag(TunerScreenTestTags.MOVE_PROFILE_BACK)) {
                        CtIcon(vector = Icons.Outlined.KeyboardArrowLeft, contentDescription = "Move profile back")
                    }
                    IconButton(onClick = { onMoveProfile(target.name, 1) }, modifier = Modifier.testTag(TunerScreenTestTags.MOVE_PROFILE_FORWARD)) {
                        CtIcon(vector = Icons.Outlined.KeyboardArrowRight, contentDescription = "Move profile forward")
                    }
                }
                // Each button is shown only when a target exists and, for edit and delete, only
                // when the target allows it, so an uneditable active profile leaves just New and
                // the move arrows.
                if (target != null && target.isDeletable) {
                    IconButton(onClick = { dialog = ProfileDialog.Delete(target) }, modifier = Modifier.testTag(TunerScreenTestTags.DELETE_PROFILE)) {
                        Singletons.deleteProfileIcon()
                    }
                }
            }
        }
    }
    // Taking the dialog into a local val lets the smart casts below read the profile safely.
    when (val shown = dialog) {
        // Create and Edit share one name dialog; for Create the field starts empty.
        ProfileDialog.Create, is ProfileDialog.Edit -> ProfileNameDialog(
            initialName = (shown as? ProfileDialog.Edit)?.profile?.name.orEmpty(),
            onConfirm = { name ->
                // Editing saves the name and the values on screen into the profile.
                if (shown is ProfileDialog.Edit) onUpdateProfile(shown.profile.name, name, values) else onCreateProfile(name, values)
                dialog = null
            },
            onDismiss = { dialog = null },
        )
        is ProfileDialog.Delete -> ConfirmRemoveDialog(
            title = "Delete ${shown.profile.name}?",
            onConfirm = { onDeleteProfile(shown.profile.name); dialog = null },
            onDismiss = { dialog = null },
        )
        // No dialog is open, so nothing is drawn.
        null -> Unit
    }
}

/**
 * The name is seeded only once, when the dialog enters composition, and is trimmed on confirm: "
 * Gaming " is saved as "Gaming", while "   " is blank and keeps the confirm button disabled.
 */
@Composable
private fun ProfileNameDialog(initialName: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name.trim()) },
                enabled = name.isNotBlank(),
                modifier = Modifier.testTag(TunerScreenTestTags.PROFILE_NAME_CONFIRM),
                content = Singletons.profileNameApplyLabel,
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag(TunerScreenTestTags.PROFILE_NAME_CANCEL),
                content = Singletons.profileNameCancelLabel,
            )
        },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = Singletons.profileNameLabel,
                singleLine = true,
                modifier = Modifier.testTag(TunerScreenTestTags.PROFILE_NAME_FIELD),
            )
        },
    )
}

/**
 * Shared by profile deletion and app assignment removal; it never closes itself and relies on the
 * caller to clear its state in both callbacks.
 */
@Composable
private fun ConfirmRemoveDialog(title: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.testTag(TunerScreenTestTags.CONFIRM_REMOVE), content = Singletons.removeLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag(TunerScreenTestTags.CONFIRM_CANCEL), content = Singletons.cancelLabel)
        },
    )
}

/** The rail: assigned apps first, then A to Z, then everything else. */
private val appListRail = listOf(AppListSection("assigned", "Assigned", "★")) +
    ('A'..'Z').map { AppListSection("$it", "$it", "$it") } +
    AppListSection("#", "#", "#")

/** The apps under their section headers; an assigned app shows in Assigned and under its letter. */
private fun appListItems(apps: List<InstalledAppInfo>, assigned: Set<String>): List<AppListItem> {
    // Sorting on the lowercased label puts "apple" before "Banana", unlike a case-sensitive order
    // that would put every capital letter first.
    val sorted = apps.sortedBy { it.label.lowercase() }
    // Walking the rail in order gives Assigned first, then A to Z, then "#". For example, "Maps"
    // (assigned), "Camera" and "9Gag" produce Assigned with Maps, C with Camera, M with Maps, and
    // # with 9Gag.
    return appListRail.flatMap { section ->
        val inSection = sorted.filter { app ->
            if (section.key == "assigned") {
                // Membership in Assigned is checked by package name alone.
                app.packageName in assigned
            } else {
                (app.label.firstOrNull()?.uppercaseChar()?.takeIf { it in 'A'..'Z' }?.toString() ?: "#") == section.key
            }
        }
        // A section with no apps gets no header at all, so only headers that are present can be
        // targets for the rail.
        if (inSection.isEmpty()) emptyList() else listOf(AppListItem.Header(section)) + inSection.map { AppListItem.App(section.key, it) }
    }
}

/**
 * The apps tab lists installed apps by section beside a letter rail. Tapping an app opens its
 * assignment dialog, and removal goes through a separate confirm dialog.
 */
@Composable
private fun AppsTab(
    state: TunerState,
    installedApps: List<InstalledAppInfo>,
    onSaveAppAssignment: (InstalledAppInfo, PerformanceProfile) -> Unit,
    onDeleteAppAssignment: (String) -> Unit,
    onRefreshInstalledApps: () -> Unit,
) {
    // Keyed on Unit, the refresh runs each time this tab enters composition.
    LaunchedEffect(Unit) { onRefreshInstalledApps() }
    // associateBy keeps the last assignment when two share a package name.
    val assignmentsByPackage = remember(state.appProfileAssignments) { state.appProfileAssignments.associateBy { it.packageName } }
    val profilesById = remember(state.displayProfiles) { state.displayProfiles.associateBy { it.id } }
    // The sectioned list is rebuilt only when the app list or the set of assigned packages
    // changes.
    val items = remember(installedApps, assignmentsByPackage) { appListItems(installedApps, assignmentsByPackage.keys) }
    // The rail receives only the section keys that have a header in the list, so it can tell which
    // letters lead somewhere.
    val enabledSectionKeys = remember(items) { items.filterIsInstance<AppListItem.Header>().map { it.section.key }.toSet() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var configuring by remember { mutableStateOf<InstalledAppInfo?>(null) }
    var removing by remember { mutableStateOf<InstalledAppInfo?>(null) }
    Row(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f).testTag(TunerScreenTestTags.APP_LIST), state = listState) {
            items(
                items.size,
                key = AppProfilesItemKey({ _, item -> item.key }, items),
                contentType = AppProfilesContentType(items),
            ) { index ->
                AppProfileItemContent(index, items, assignmentsByPackage, profilesById) { configuring = it }
            }
        }
        // indexOfFirst returns -1 for a section with no header, and in that case the rail tap does
        // nothing.
        AlphabetScrubber(appListRail, enabledSectionKeys, { section ->
            val index = items.indexOfFirst { it is AppListItem.Header && it.section.key == section.key }
            if (index >= 0) scope.launch { scrollAppProfileItem(listState, index) }
        })
    }
    // The picker shows the profile list after passing it through profilesForCompactPicker, not the
    // raw displayed list.
    configuring?.let { app ->
        AppAssignmentDialog(
            app = app,
            assignment = assignmentsByPackage[app.packageName],
            profiles = profilesForCompactPicker(state.displayProfiles),
            onSelect = { onSaveAppAssignment(app, it); configuring = null },
            onRemove = { removing = app; configuring = null },
            onDismiss = { configuring = null },
        )
    }
    removing?.let { app ->
        ConfirmRemoveDialog(
            title = "Remove the profile of ${app.label}?",
            onConfirm = { onDeleteAppAssignment(app.packageName); removing = null },
            onDismiss = { removing = null },
        )
    }
}

/**
 * Every profile row calls onSelect, including the one already assigned; the Remove action exists
 * only when the app has an assignment.
 */
@Composable
private fun AppAssignmentDialog(
    app: InstalledAppInfo,
    assignment: AppProfileAssignment?,
    profiles: List<PerformanceProfile>,
    onSelect: (PerformanceProfile) -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
            CtModalScaffold(
                title = { Text(app.label, style = MaterialTheme.typography.titleLarge) },
                subtitle = { Text(app.packageName, style = MaterialTheme.typography.bodySmall) },
                actions = {
                    if (assignment != null) {
                        TextButton(onClick = onRemove, modifier = Modifier.testTag(TunerScreenTestTags.APP_ASSIGNMENT_REMOVE), content = Singletons.removeLabel)
                    }
                    TextButton(onClick = onDismiss, modifier = Modifier.testTag(TunerScreenTestTags.APP_ASSIGNMENT_CANCEL), content = Singletons.cancelLabel)
                },
            ) {
                profiles.forEach { profile ->
                    CtRowSurface(
                        modifier = Modifier.testTag(TunerScreenTestTags.assignmentProfile(profile.id)),
                        onClick = { onSelect(profile) },
                    ) {
                        // The row is marked selected when the assignment's profileId equals the
                        // profile's id.
                        CtSelectionIndicator(selected = assignment?.profileId == profile.id)
                        Text(profile.name, Modifier.weight(1f).padding(start = 8.dp))
                    }
                }
            }
        }
    }
}

/**
 * Shows the number of entries, an export button and the entries in the order given.
 */
@Composable
private fun HistoryTab(history: List<ProfileSwitchHistoryEntry>, showMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The formatter is created once, so it keeps the locale and default time zone in effect at
    // that moment; the pattern is 24-hour time with seconds.
    val format = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${history.size} entries", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            TextButton(
                onClick = {
                    scope.launch {
                        // If building the share intent throws, the exception becomes a snackbar
                        // message instead of crashing; only a successful intent is wrapped in a
                        // chooser and started.
                        runCatching { createHistoryShareIntent(context, history) }
                            .onSuccess { context.startActivity(Intent.createChooser(it, null)) }
                            .onFailure { showMessage("Export failed: ${it.message}") }
                    }
                },
                enabled = history.isNotEmpty(),
                modifier = Modifier.testTag(TunerScreenTestTags.HISTORY_EXPORT),
            ) { Text("Export") }
        }
        LazyColumn(Modifier.testTag(TunerScreenTestTags.HISTORY_LIST), contentPadding = PaddingValues(horizontal = 16.dp)) {
            // Without item keys, each tag follows its position, so historyEntry(0) is whatever
            // entry comes first in the list passed in.
            itemsIndexed(history) { index, entry ->
                Column(Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag(TunerScreenTestTags.historyEntry(index))) {
                    Text(entry.profileName, style = MaterialTheme.typography.titleSmall)
                    Text(
                        "${format.format(Date(entry.timestampMillis))} · ${entry.eventType.label}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(entry.trigger, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
