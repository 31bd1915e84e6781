/*
 * Draws the compact overlay's content: a dimmed scrim that dismisses on tap, and a panel anchored
 * to the left edge. The panel holds the foreground app's header, a chip row for the
 * CompactOverlayMode entries, an optional app profile switch, an optional assignment row and a
 * body chosen by the current mode. Every change leaves through callbacks or state owned by the
 * caller. onSelect switches mode, and onAction carries an AppListAction with the foreground app's
 * package name. pendingProfile holds the tuner draft and scrolledProfileIndex the profile list
 * position, so both survive a mode switch that drops the body composable. The scheme is applied
 * here through MaterialTheme.
 */
package com.torvovik.clustertune.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileSource
import com.torvovik.clustertune.model.TunerState
import com.torvovik.clustertune.ui.designsystem.component.CtDivider
import com.torvovik.clustertune.ui.designsystem.component.CtOverlayFrameTestTags
import kotlin.math.roundToInt

/**
 * The compact overlay's window: a scrim that dismisses and a panel with the foreground app's
 * header, the mode chips and the body of [mode].
 *
 * @param scheme the window's colours (an overlay has no activity theme)
 * @param enabled false while nothing can be applied (no host, or an apply is running)
 * @param title the foreground app's label (or the app's name without one); [subtitle] the profile in effect
 * @param icon the foreground app's icon
 * @param selected the app profile switch is on: a picked profile is saved for the app
 * @param visible the switch is shown, that is, there is a foreground app
 * @param onConfirm Apply in TUNER mode; the values are in [pendingProfile]
 * @param content draws profile chip number `index` of [count] (PROFILES mode)
 * @param label the switch's label, [description] its second line
 * @param pendingProfile the TUNER mode's edited values, null until the first edit
 * @param onAction an action for the foreground app, with its package name
 * @param locked the app's assignment is in effect; Override clears it
 * @param assignment the foreground app's assignment (its Auto Tune target)
 * @param scrolledProfileIndex first visible chip, kept across mode switches
 */
@Composable
fun CompactOverlayScreenContent(
    scheme: ColorScheme,
    mode: CompactOverlayMode,
    enabled: Boolean,
    title: String,
    subtitle: String,
    icon: Drawable?,
    selected: Boolean,
    visible: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable LazyItemScope.(Int) -> Unit,
    showDivider: Boolean,
    onSelect: (CompactOverlayMode) -> Unit,
    label: String,
    description: String,
    pendingProfile: MutableState<PerformanceProfile?>,
    tunerState: TunerState,
    onAction: (AppListAction, List<String>) -> Unit,
    locked: Boolean,
    count: Int,
    assignment: AppProfileAssignment,
    scrolledProfileIndex: MutableIntState,
) {
    val context = LocalContext.current
    // Every action targets only the assignment's package, wrapped in a one-element list because
    // onAction takes a list of apps.
    val packages = listOf(assignment.packageName)
    MaterialTheme(colorScheme = scheme) {
        Box(Modifier.fillMaxSize()) {
            // Drawn first, so the panel stacked above it takes its own taps, and only taps outside
            // the panel reach onDismiss.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(scheme.scrim.copy(alpha = 0.32f))
                    .clickable(onClick = onDismiss)
                    .testTag(CtOverlayFrameTestTags.Scrim),
            )
            // The panel sits against the left edge at no more than 380 dp wide, leaving the rest
            // of the scrim free to tap for dismissal.
            Surface(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(12.dp)
                    .widthIn(max = 380.dp)
                    .testTag(CtOverlayFrameTestTags.Panel),
                shape = RoundedCornerShape(24.dp),
                color = scheme.surfaceContainerHigh,
            ) {
                Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        Modifier.padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // No description is given because the title next to the icon already names
                        // the app.
                        AppIcon(icon, contentDescription = null, modifier = Modifier.size(40.dp))
                        Column(Modifier.weight(1f)) {
                            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant, maxLines = 1)
                        }
                        // Opens this app's own launcher activity, not the foreground app's.
                        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it.
                        // When there is no launch intent, the button only dismisses.
                        IconButton(onClick = {
                            context.packageManager.getLaunchIntentForPackage(context.packageName)
                                ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            onDismiss()
                        }) { ComposableSingletonsTunerScreen.openFullAppIcon() }
                    }
                    if (showDivider) CtDivider()
                    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per mode, in declaration order; a tap only reports the choice,
                        // and the caller passes the new mode back in to switch the body below.
                        CompactOverlayMode.entries.forEach { entry ->
                            FilterChip(
                                selected = entry == mode,
                                onClick = { onSelect(entry) },
                                label = { Text(compactOverlayModeLabel(entry)) },
                            )
                        }
                    }
                    // The switch is shown only with a foreground app, because its change is sent
                    // for that app's package; it is disabled while enabled is false.
                    if (visible) {
                        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(label, style = MaterialTheme.typography.bodyMedium)
                                Text(description, style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant)
                            }
                            Switch(
                                checked = selected,
                                onCheckedChange = { onAction(AppListAction.SetAppProfileEnabled(it), packages) },
                                enabled = enabled,
                                modifier = Modifier.testTag(CompactOverlayTestTags.APP_PROFILE_SWITCH),
                            )
                        }
                    }
                    // Override sends ClearAssignment for the app, so the manual choice applies
                    // again.
                    if (locked) {
                        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Set by the app's assignment", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                            TextButton(
                                onClick = { onAction(AppListAction.ClearAssignment, packages) },
                                enabled = enabled,
                                content = ComposableSingletonsTunerScreen.overrideLabel,
                            )
                        }
                    }
                    Box(Modifier.padding(horizontal = 16.dp)) {
                        when (mode) {
                            CompactOverlayMode.PROFILES -> CompactProfiles(count, content, scrolledProfileIndex)
                            CompactOverlayMode.TUNER -> CompactTuner(tunerState, pendingProfile, enabled, onConfirm)
                            // Auto Tune needs a foreground app as well as an available host,
                            // because the target it sets is stored for that app.
                            CompactOverlayMode.AUTO_TUNE -> CompactAutoTune(assignment, enabled && visible) { fps ->
                                onAction(AppListAction.SetAutoTuneTarget(fps), packages)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The when is exhaustive over the enum, so adding a mode will not compile until it has a label
 * here.
 */
private fun compactOverlayModeLabel(mode: CompactOverlayMode) = when (mode) {
    CompactOverlayMode.PROFILES -> "Profiles"
    CompactOverlayMode.TUNER -> "Tuner"
    CompactOverlayMode.AUTO_TUNE -> "Auto Tune"
}

@Composable
private fun CompactProfiles(
    count: Int,
    content: @Composable LazyItemScope.(Int) -> Unit,
    scrolledProfileIndex: MutableIntState,
) {
    // An empty list gets a fixed-height message instead. This return also keeps coerceIn below
    // from receiving the empty range 0..-1, which would throw.
    if (count == 0) {
        Box(Modifier.fillMaxWidth().height(96.dp)) { ComposableSingletonsTunerScreen.noProfilesMessage() }
        return
    }
    // A saved index is clamped to the current list; for example, index 7 with 5 profiles starts at
    // item 4.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = scrolledProfileIndex.intValue.coerceIn(0, count - 1))
    // Keyed on the list state, this writes each new first visible index back to the caller's
    // state, so the next time this list is built it opens at the same place.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex }.collect { scrolledProfileIndex.intValue = it }
    }
    LazyColumn(
        Modifier.heightIn(max = 320.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each chip is drawn by the caller's content lambda, which receives the item index.
        items(count, itemContent = content)
    }
}

@Composable
private fun CompactTuner(
    state: TunerState,
    pendingProfile: MutableState<PerformanceProfile?>,
    enabled: Boolean,
    onConfirm: () -> Unit,
) {
    // While the clusters are still loading there are no policies to edit, so only the scanning
    // indicator is shown.
    if (state.isLoading) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ComposableSingletonsTunerScreen.scanningIndicator()
            ComposableSingletonsTunerScreen.scanningClustersMessage()
        }
        return
    }
    // Edits start from the values in effect, held as the manual profile they would make.
    val draft = pendingProfile.value ?: PerformanceProfile(
        id = "virtual_manual",
        name = "Manual",
        maxFrequencies = state.currentValues,
        source = ProfileSource.VIRTUAL,
        gpuMaxFrequencyHz = state.currentGpuMaxFrequencyHz,
        controls = state.currentControls,
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The cards take the room that Apply leaves, so Apply stays on a short or landscape screen.
        Column(Modifier.weight(1f, fill = false).heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each card shows the draft's value for its policy, or the policy's current maximum
            // when the draft has none. Adding a (policy.id to value) pair to the map replaces that
            // policy's earlier entry.
            state.policies.forEach { policy ->
                TunerPolicyCard(
                    policy = policy,
                    value = draft.maxFrequencies[policy.id] ?: policy.currentMaxFreq,
                    onValueChanged = { pendingProfile.value = draft.copy(maxFrequencies = draft.maxFrequencies + (policy.id to it)) },
                    boostDisplayValue = state.actualValues[policy.id] ?: policy.currentMaxFreq,
                )
            }
            // The GPU card appears only when a GPU policy exists. With no GPU value in the draft,
            // it starts at the selectable maximum, and the raw display falls back to that same
            // value.
            state.gpuPolicy?.let { gpu ->
                val value = draft.gpuMaxFrequencyHz ?: gpu.selectableMaxFrequencyHz
                TunerGpuPolicyCard(
                    policy = gpu,
                    value = value,
                    rawValue = state.actualGpuMaxFrequencyHz ?: value,
                    onValueChanged = { pendingProfile.value = draft.copy(gpuMaxFrequencyHz = it) },
                )
            }
        }
        // Apply passes nothing itself; the caller reads the edited values from pendingProfile.
        Button(
            onClick = onConfirm,
            enabled = enabled,
            modifier = Modifier.align(Alignment.End),
            content = ComposableSingletonsTunerScreen.applyLabel,
        )
    }
}

@Composable
private fun CompactAutoTune(
    assignment: AppProfileAssignment,
    enabled: Boolean,
    onTargetChanged: (Int) -> Unit,
) {
    // The target can go up to the display's refresh rate.
    val maxFps = rememberCurrentDisplayRefreshRateFps() ?: 60
    // The floor is 30 FPS unless the display refreshes slower. For example, a 24 Hz display gives
    // a range of 24..24, and steps becomes max(-1, 0) = 0.
    val minFps = minOf(30, maxFps)
    // Recreated when the stored target or the refresh rate changes. A stored target outside the
    // range is clamped, so 144 on a 120 Hz display shows 120, and no stored target starts at the
    // refresh rate.
    var target by remember(assignment.autoTuneTargetFps, maxFps) {
        mutableFloatStateOf((assignment.autoTuneTargetFps ?: maxFps).coerceIn(minFps, maxFps).toFloat())
    }
    Column {
        Text("Target ${target.roundToInt()} FPS", style = MaterialTheme.typography.titleSmall)
        // steps counts the stops between the ends, so maxFps - minFps - 1 gives one stop per whole
        // FPS; 30..60 gives 29 steps, or 31 positions. The target is sent only when a drag ends,
        // rounded, so one gesture yields one action.
        Slider(
            value = target,
            onValueChange = { target = it },
            valueRange = minFps.toFloat()..maxFps.toFloat(),
            steps = (maxFps - minFps - 1).coerceAtLeast(0),
            onValueChangeFinished = { onTargetChanged(target.roundToInt()) },
            enabled = enabled,
            modifier = Modifier.testTag(CompactOverlayTestTags.AUTO_TUNE_TARGET_SLIDER),
        )
    }
}
