/*
 * Shows the compact profile picker overlay for one session. It collects the view model's tuner
 * state and the service's picker flows, then passes them to CompactOverlayScreenContent. The
 * foreground app that the service follows selects the assignment and the icon. Chip taps and
 * confirm go back to the service tagged with sessionToken, and mode changes are written into the
 * service's compactOverlayMode flow.
 */
package com.torvovik.clustertune.overlay

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.torvovik.clustertune.R
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.AppSettings
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.ui.CompactOverlayScreenContent
import com.torvovik.clustertune.ui.ProfileChipItem
import com.torvovik.clustertune.ui.profilesForCompactPicker
import com.torvovik.clustertune.ui.theme.clusterTuneColorScheme

/**
 * The compact picker of session [sessionToken]: the ui's compact overlay over the view model's
 * state, for the foreground app the service follows. Profile rows carry the tuner's chip tags.
 */
@Composable
internal fun CompactProfilePickerWindow(service: OverlayHostService, settings: AppSettings, sessionToken: Long) {
    val context = LocalContext.current
    val state by service.viewModel.state.collectAsState()
    val applyingProfileId by service.viewModel.applyingProfileId.collectAsState()
    val foreground by service.compactProfilePickerForeground.collectAsState()
    val mode by service.compactOverlayMode.collectAsState()
    val appProfileEnabled by service.compactAppProfileEnabled.collectAsState()
    // The pending pick survives recompositions, and onConfirm reads its value at tap time, so
    // confirm may pass null when nothing is pending.
    val pendingProfile = remember { mutableStateOf<PerformanceProfile?>(null) }
    val profiles = profilesForCompactPicker(state.displayProfiles)
    // The first assignment whose package matches wins. With no foreground app or no match this is
    // null, which leaves the picker unlocked and uses a blank assignment built from the app's
    // package and label.
    val assignment = foreground?.let { app -> state.appProfileAssignments.firstOrNull { it.packageName == app.packageName } }
    // Keyed on the package, so the icon is looked up once per app; a failed lookup gives a null
    // icon instead of throwing.
    val icon = remember(foreground?.packageName) {
        foreground?.let { runCatching { context.packageManager.getApplicationIcon(it.packageName) }.getOrNull() }
    }
    // Nothing can be applied before the device was read, without the host, or while an apply runs.
    val enabled = !state.isLoading && state.isPrivilegedHostAvailable && applyingProfileId == null
    // Taps are ignored unless enabled held when this composition ran, so a chip can't start a
    // second apply while one is running.
    val chip = ProfileChipItem(
        items = profiles,
        stripUnderclockSuffix = true,
        state = state,
        applyingProfileId = applyingProfileId,
        onApplyProfile = { if (enabled) service.applyProfileFromOverlay(it, sessionToken) },
        compact = true,
    )
    // With no foreground app the title falls back to the app name, and visible is false.
    CompactOverlayScreenContent(
        scheme = clusterTuneColorScheme(context, settings, isSystemInDarkTheme()),
        mode = mode,
        enabled = enabled,
        title = foreground?.label ?: context.getString(R.string.app_name),
        subtitle = state.activeDisplayProfileName.orEmpty(),
        icon = icon,
        selected = appProfileEnabled,
        visible = foreground != null,
        onDismiss = { service.dismissOverlay(OverlayType.COMPACT_PROFILE_PICKER) },
        onConfirm = { service.applyCurrentFromOverlay(pendingProfile.value, sessionToken) },
        content = { index -> chip(this, index) },
        showDivider = true,
        onSelect = { service.compactOverlayMode.value = it },
        label = "App profile",
        description = "Save the picked profile for this app",
        pendingProfile = pendingProfile,
        tunerState = state,
        onAction = { action, _ -> service.onCompactOverlayAction(action, sessionToken) },
        locked = assignment != null,
        count = profiles.size,
        assignment = assignment ?: AppProfileAssignment(foreground?.packageName.orEmpty(), foreground?.label.orEmpty()),
        scrolledProfileIndex = service.compactScrolledProfileIndex,
    )
}
