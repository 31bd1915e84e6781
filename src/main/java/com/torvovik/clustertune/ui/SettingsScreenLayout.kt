/*
 * Draws the settings screen as one scrolling column of titled sections inside a Scaffold. Every
 * displayed value is read from AppSettings, and every change goes out through a callback, so a
 * control moves only after the caller passes back updated settings. The screen keeps only local UI
 * state: a tile message, and flags for the custom colour dialog and the reset confirmation.
 * Dropdown rows map the picked index back through a parallel list (tile behaviours, history
 * limits, execution methods or profiles), so each list's order decides what an index means. The
 * two dialogs are composed after the Scaffold, each only while its flag is set.
 */
package com.torvovik.clustertune.ui

import android.app.Activity
import android.text.format.DateUtils
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvovik.clustertune.R
import com.torvovik.clustertune.model.AppAccessItem
import com.torvovik.clustertune.model.AppColorSource
import com.torvovik.clustertune.model.AppSettings
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.TileInteractionBehavior
import com.torvovik.clustertune.tile.QuickSettingsTileAddResult
import com.torvovik.clustertune.tile.QuickSettingsTilePrompt
import com.torvovik.clustertune.ui.designsystem.component.CtIcon
import com.torvovik.clustertune.ui.designsystem.component.CtRowSurface
import kotlin.math.roundToInt

/**
 * A shorter alias for the shared label lambdas. Every use passes the same instances that the
 * object holds.
 */
private val Labels = ComposableSingletonsSettingsScreen

/** The preset accents, ARGB with their names. */
private val accentPresets = listOf(
    0xFF1565C0.toInt() to R.string.settings_accent_blue,
    0xFF2E7D32.toInt() to R.string.settings_accent_green,
    0xFF3949AB.toInt() to R.string.settings_accent_indigo,
    0xFFEF6C00.toInt() to R.string.settings_accent_orange,
    0xFF6A1B9A.toInt() to R.string.settings_accent_purple,
    0xFFC62828.toInt() to R.string.settings_accent_red,
)

/**
 * These are the only limits the menu offers. A stored limit outside this list is still shown as
 * its number, because the button text comes from the setting itself.
 */
private val historyLimits = listOf(50, 100, 200, 500, 1000)

/** What a tap on the tile can do, with its name. */
private val tileBehaviors = listOf(
    TileInteractionBehavior.SHOW_DIALOG to R.string.settings_quick_tuner,
    TileInteractionBehavior.TOGGLE_PERFORMANCE_HUD to R.string.settings_performance_hud,
    TileInteractionBehavior.SHOW_PROFILE_PICKER to R.string.settings_profile_picker,
    TileInteractionBehavior.OPEN_APP to R.string.settings_open_app,
    TileInteractionBehavior.CYCLE_PROFILES to R.string.settings_cycle_profiles,
)

/** The execution methods by the ids the resolver knows, with their names and descriptions. */
private val executionMethods = listOf(
    Triple(null, R.string.settings_execution_not_selected, null),
    Triple("root-shell", R.string.settings_execution_root, R.string.settings_execution_root_description),
    Triple("pserver-stdout", R.string.settings_execution_pserver, R.string.settings_execution_pserver_description),
)

/**
 * The settings: appearance, tuner, quick access, profiles, execution and app access. [profiles]
 * are those a sleep profile can be chosen from.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    profiles: List<PerformanceProfile>,
    appAccessItems: List<AppAccessItem>,
    onUsePercentagesChange: (Boolean) -> Unit,
    onAutoTuneEnabledChange: (Boolean) -> Unit,
    onLeftEdgeProfilePickerChange: (Boolean) -> Unit,
    onTileInteractionBehaviorChange: (TileInteractionBehavior) -> Unit,
    onApplyLastProfileOnBootChange: (Boolean) -> Unit,
    onSleepProfileEnabledChange: (Boolean) -> Unit,
    onSleepProfileSelected: (String) -> Unit,
    onShowProfileNameOnSwitchChange: (Boolean) -> Unit,
    onHistoryLimitChange: (Int) -> Unit,
    onResetProfiles: () -> Unit,
    onExecutionMethodChange: (String?) -> Unit,
    onSetAppAccess: (AppAccessItem, Boolean) -> Unit,
    onRemoveAppAccess: (AppAccessItem) -> Unit,
    onSetAccentColor: (Int) -> Unit,
    onSetCustomAccentColor: (Int) -> Unit,
    onSetColorSource: (AppColorSource) -> Unit,
    onDone: () -> Unit,
) {
    // This is null when the composition's context is not an Activity. The add-tile button then
    // does nothing.
    val activity = LocalContext.current as? Activity
    // Holds a string resource id, or null for no message. Because it uses remember, it survives
    // recomposition but is reset when the screen leaves composition.
    var tileMessage by remember { mutableStateOf<Int?>(null) }
    // While true, the custom colour dialog is shown; see below the Scaffold.
    var editingCustomColor by remember { mutableStateOf(false) }
    // While true, the reset confirmation is shown. The reset button only sets this flag and never
    // resets directly.
    var confirmingReset by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                actions = {
                    TextButton(onClick = onDone, modifier = Modifier.testTag(SettingsScreenTestTags.DONE), content = Labels.doneLabel)
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SectionTitle(R.string.settings_appearance)
            Text(stringResource(R.string.settings_accent_description), style = MaterialTheme.typography.bodySmall)
            // The system chip is selected only for the SYSTEM source. Tapping it changes the
            // source and leaves the stored accent colours as they are.
            FilterChip(
                selected = settings.colorSource == AppColorSource.SYSTEM,
                onClick = { onSetColorSource(AppColorSource.SYSTEM) },
                label = { Text(stringResource(R.string.settings_system_color_scheme)) },
                modifier = Modifier.testTag(SettingsScreenTestTags.COLOR_SYSTEM),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A preset shows as selected only when the source is ACCENT and its ARGB equals
                // the stored accent. With source CUSTOM and an accent of 0xFF2E7D32, no preset is
                // checked, even the green one.
                accentPresets.forEach { (color, name) ->
                    ColorSwatch(
                        color = color,
                        description = stringResource(name),
                        selected = settings.colorSource == AppColorSource.ACCENT && settings.accentColor == color,
                        onClick = { onSetAccentColor(color) },
                        modifier = Modifier.testTag(SettingsScreenTestTags.accent(color)),
                    )
                }
                // This swatch shows the stored custom colour. Tapping it only switches the source
                // to CUSTOM. Changing the colour goes through the edit button and the dialog.
                ColorSwatch(
                    color = settings.customAccentColor,
                    description = stringResource(R.string.settings_color_preview),
                    selected = settings.colorSource == AppColorSource.CUSTOM,
                    onClick = { onSetColorSource(AppColorSource.CUSTOM) },
                    modifier = Modifier.testTag(SettingsScreenTestTags.COLOR_CUSTOM),
                )
            }
            // Sets the flag read after the Scaffold, which composes CustomColorDialog on the next
            // frame.
            TextButton(onClick = { editingCustomColor = true }) { Text(stringResource(R.string.settings_edit_custom_color)) }

            SwitchRow(Labels.usePercentagesTitle, Labels.usePercentagesDescription, settings.usePercentages, onUsePercentagesChange, SettingsScreenTestTags.USE_PERCENTAGES)

            SectionTitle(R.string.settings_automation)
            SwitchRow(Labels.enableAutoTuneTitle, Labels.enableAutoTuneDescription, settings.autoTuneEnabled, onAutoTuneEnabledChange, SettingsScreenTestTags.AUTO_TUNE)

            SectionTitle(R.string.settings_quick_access)
            OutlinedButton(
                onClick = {
                    // Where the system cannot ask, the user adds the tile in the Quick Settings editor.
                    activity?.let {
                        // Only UNAVAILABLE or ERROR sets the editor hint. Any other result makes
                        // takeIf return null, which clears a hint left from an earlier attempt.
                        QuickSettingsTilePrompt.request(it) { result ->
                            tileMessage = R.string.settings_add_tile_from_editor.takeIf {
                                result == QuickSettingsTileAddResult.UNAVAILABLE || result == QuickSettingsTileAddResult.ERROR
                            }
                        }
                    }
                },
                modifier = Modifier.testTag(SettingsScreenTestTags.ADD_TILE),
                content = Labels.addTileLabel,
            )
            // The hint appears directly under the add-tile button and stays until a later request
            // clears it.
            tileMessage?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.settings_single_tap), Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                // The current behaviour is looked up by equality in tileBehaviors, so first throws
                // if the setting holds a value missing from that list. Options are built in the
                // same order, so a picked index i maps back to tileBehaviors[i].first.
                Choice(
                    text = stringResource(tileBehaviors.first { it.first == settings.tileInteractionBehavior }.second),
                    options = tileBehaviors.map { stringResource(it.second) },
                    onSelected = { onTileInteractionBehaviorChange(tileBehaviors[it].first) },
                    modifier = Modifier.testTag(SettingsScreenTestTags.TILE_BEHAVIOR),
                )
            }
            SwitchRow(
                Labels.leftEdgeProfilePickerTitle, Labels.leftEdgeProfilePickerDescription,
                settings.leftEdgeProfilePickerEnabled, onLeftEdgeProfilePickerChange, SettingsScreenTestTags.LEFT_EDGE_PICKER,
            )

            SectionTitle(R.string.settings_profiles)
            // A null description leaves the SwitchRow column with the title alone.
            SwitchRow(Labels.applyLastProfileAfterBootTitle, null, settings.applyLastProfileOnBoot, onApplyLastProfileOnBootChange, SettingsScreenTestTags.APPLY_ON_BOOT)
            // The switch is disabled while there are no profiles, but it still shows whatever
            // sleepProfileEnabled holds.
            SwitchRow(
                { Text(stringResource(R.string.settings_use_sleep_profile), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) },
                Labels.useSleepProfileDescription,
                settings.sleepProfileEnabled,
                onSleepProfileEnabledChange,
                SettingsScreenTestTags.SLEEP_PROFILE,
                enabled = profiles.isNotEmpty(),
            )
            // With no profiles, a hint replaces the picker. Otherwise the picker appears only
            // while the sleep profile is on.
            if (profiles.isEmpty()) {
                Text(stringResource(R.string.settings_create_profile_to_enable), style = MaterialTheme.typography.bodySmall)
            } else if (settings.sleepProfileEnabled) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.settings_while_asleep), Modifier.weight(1f))
                    // When sleepProfileId matches no profile, for example because it is null or
                    // its profile was removed, the button shows the select-profile prompt instead
                    // of a name. Picking index i reports profiles[i].id.
                    Choice(
                        text = profiles.firstOrNull { it.id == settings.sleepProfileId }?.name ?: stringResource(R.string.settings_select_profile),
                        options = profiles.map { it.name },
                        onSelected = { onSleepProfileSelected(profiles[it].id) },
                        modifier = Modifier.testTag(SettingsScreenTestTags.SLEEP_PROFILE_CHOICE),
                    )
                }
            }
            SwitchRow(Labels.showProfileNameOnSwitchTitle, null, settings.showProfileNameOnSwitch, onShowProfileNameOnSwitchChange, SettingsScreenTestTags.SHOW_PROFILE_NAME)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.settings_switch_history), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    Labels.entriesLabel()
                }
                // Picking index 2 reports 200, because the labels and historyLimits share one
                // order.
                Choice(
                    text = settings.profileSwitchHistoryLimit.toString(),
                    options = historyLimits.map { it.toString() },
                    onSelected = { onHistoryLimitChange(historyLimits[it]) },
                    modifier = Modifier.testTag(SettingsScreenTestTags.HISTORY_LIMIT),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.settings_removes_custom_profiles), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                // Opens the confirmation dialog instead of calling onResetProfiles.
                OutlinedButton(
                    onClick = { confirmingReset = true },
                    modifier = Modifier.testTag(SettingsScreenTestTags.RESET_PROFILES),
                    content = Labels.resetLabel,
                )
            }

            SectionTitle(R.string.settings_execution)
            // Matching is by the stored id. A null id matches the not-selected entry, and an id
            // absent from executionMethods makes first throw.
            val method = executionMethods.first { it.first == settings.privilegedExecutionMethodId }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.settings_execution_method), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    // Only the root and pserver entries have a description, so nothing is shown
                    // under the title while no method is chosen.
                    method.third?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
                }
                // Picking the first entry reports null, which is how the not-selected state goes
                // back to the caller.
                Choice(
                    text = stringResource(method.second),
                    options = executionMethods.map { stringResource(it.second) },
                    onSelected = { onExecutionMethodChange(executionMethods[it].first) },
                    modifier = Modifier.testTag(SettingsScreenTestTags.EXECUTION_METHOD),
                )
            }

            SectionTitle(R.string.settings_app_access)
            Text(stringResource(R.string.settings_app_access_description), style = MaterialTheme.typography.bodySmall)
            // The description above stays; the empty message is added only when there are no
            // items.
            if (appAccessItems.isEmpty()) {
                Text(stringResource(R.string.settings_app_access_empty), style = MaterialTheme.typography.bodyMedium)
            }
            // Each row receives both callbacks and reports the item it was built from.
            appAccessItems.forEach { item -> AppAccessRow(item, onSetAppAccess, onRemoveAppAccess) }
        }
    }
    // The dialog reads the stored custom colour only when it first composes. Closing it through
    // either button clears the flag and removes it from composition, so reopening starts from the
    // current setting.
    if (editingCustomColor) {
        // Apply saves the colour and closes the dialog. Dismissing only closes it, so the stored
        // colour is unchanged.
        CustomColorDialog(
            initial = settings.customAccentColor,
            onApply = { onSetCustomAccentColor(it); editingCustomColor = false },
            onDismiss = { editingCustomColor = false },
        )
    }
    if (confirmingReset) {
        // Dismissing from outside or pressing cancel only clears the flag. Confirming runs
        // onResetProfiles first and then closes.
        AlertDialog(
            onDismissRequest = { confirmingReset = false },
            title = { Text(stringResource(R.string.settings_reset_profiles_title)) },
            text = { Text(stringResource(R.string.settings_reset_profiles_message)) },
            confirmButton = {
                TextButton(
                    onClick = { onResetProfiles(); confirmingReset = false },
                    modifier = Modifier.testTag(SettingsScreenTestTags.RESET_CONFIRM),
                    content = Labels.resetLabel,
                )
            },
            dismissButton = { TextButton(onClick = { confirmingReset = false }) { Text(stringResource(R.string.settings_cancel)) } },
        )
    }
}

/**
 * The 12 dp top padding is added to the column's 8 dp spacing, which separates each section from
 * the row above it.
 */
@Composable
private fun SectionTitle(@StringRes text: Int) {
    Text(
        stringResource(text),
        modifier = Modifier.padding(top = 12.dp),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * The Switch is controlled: it keeps no state, and it moves only when the caller passes back a new
 * checked value. Disabling affects the switch alone; the title and description look the same
 * either way.
 */
@Composable
private fun SwitchRow(
    title: @Composable () -> Unit,
    description: (@Composable () -> Unit)?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    tag: String,
    enabled: Boolean = true,
) {
    CtRowSurface {
        // Weight 1 gives the text column all width the switch leaves free, so the switch stays at
        // the trailing edge.
        Column(Modifier.weight(1f).padding(end = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            title()
            description?.invoke()
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled, modifier = Modifier.testTag(tag))
    }
}

/** A button showing [text] that opens a menu of [options]; reports the index picked. */
@Composable
private fun Choice(text: String, options: List<String>, onSelected: (Int) -> Unit, modifier: Modifier = Modifier) {
    // The modifier goes on the button, not the Box, so a test tag passed in lands on the clickable
    // element. The Box anchors the menu to the button.
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }, modifier = modifier) { Text("$text ▾") }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Reports the index first and then closes the menu, so a caller that recomposes on the
            // callback sees the menu still open until the next frame.
            options.forEachIndexed { index, option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { onSelected(index); expanded = false })
            }
        }
    }
}

@Composable
private fun ColorSwatch(color: Int, description: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Color(Int) reads the value as ARGB, so the swatch shows exactly the stored integer. The 3 dp
    // border in onSurface appears only on the selected swatch.
    Surface(
        onClick = onClick,
        modifier = modifier.size(36.dp).semantics { contentDescription = description },
        shape = CircleShape,
        color = Color(color),
        contentColor = Color.White,
        border = if (selected) BorderStroke(3.dp, MaterialTheme.colorScheme.onSurface) else null,
    ) {
        // The check has no description of its own; the swatch's description is set on the Surface.
        if (selected) CtIcon(vector = Icons.Outlined.Check, contentDescription = null, modifier = Modifier.padding(6.dp))
    }
}

@Composable
private fun AppAccessRow(
    item: AppAccessItem,
    onSetAppAccess: (AppAccessItem, Boolean) -> Unit,
    onRemoveAppAccess: (AppAccessItem) -> Unit,
) {
    // Each entry has both a remove button and a switch. The switch reports the new allowed value,
    // and remove reports the item alone.
    CtRowSurface {
        Column(Modifier.weight(1f)) {
            Text(item.label, style = MaterialTheme.typography.bodyLarge)
            val status = stringResource(if (item.allowed) R.string.settings_app_access_allowed else R.string.settings_app_access_denied)
            // Stays null when the item has no last-used time, and listOfNotNull then drops it, so
            // the line shows the status alone without a separator.
            val lastUsed = item.lastUsedAtMillis?.let {
                // getRelativeTimeSpanString measures the stored millis against the current time
                // when the row composes.
                stringResource(R.string.settings_app_access_last_used, DateUtils.getRelativeTimeSpanString(it).toString())
            }
            Text(listOfNotNull(status, lastUsed).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        }
        TextButton(
            onClick = { onRemoveAppAccess(item) },
            modifier = Modifier.testTag(SettingsScreenTestTags.appAccessRemove(item.packageName)),
            content = Labels.appAccessRemoveLabel,
        )
        Switch(
            checked = item.allowed,
            onCheckedChange = { onSetAppAccess(item, it) },
            modifier = Modifier.testTag(SettingsScreenTestTags.appAccessSwitch(item.packageName)),
        )
    }
}

@Composable
private fun CustomColorDialog(initial: Int, onApply: (Int) -> Unit, onDismiss: () -> Unit) {
    // The HSV state is seeded once from initial and then changes only through the sliders. A new
    // initial value does not reset it while the dialog stays open.
    var hsv by remember { mutableStateOf(hsvColorOf(initial)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_edit_custom_color)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The preview converts the current HSV back to ARGB on each recomposition, so it
                // follows every slider move.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .background(Color(hsv.toArgb()), RoundedCornerShape(12.dp))
                        .semantics { contentDescription = "Colour preview" },
                )
                // Hue is shown in whole degrees, so 212.6 is shown as 213.
                Text(stringResource(R.string.settings_hue_state, hsv.hue.roundToInt()))
                // The slider range matches the 0 to 360 degree hue that colorToHSV produces.
                Slider(value = hsv.hue, onValueChange = { hsv = hsv.copy(hue = it) }, valueRange = 0f..360f)
                // Saturation and brightness are stored as 0 to 1 and shown as percentages, so
                // 0.456 is shown as 46.
                Text(
                    stringResource(
                        R.string.settings_saturation_brightness_state,
                        (hsv.saturation * 100).roundToInt(),
                        (hsv.value * 100).roundToInt(),
                    ),
                )
                // These two sliders use the default 0 to 1 range, which matches the HSV saturation
                // and value components.
                Slider(value = hsv.saturation, onValueChange = { hsv = hsv.copy(saturation = it) })
                Slider(value = hsv.value, onValueChange = { hsv = hsv.copy(value = it) })
            }
        },
        confirmButton = {
            TextButton(onClick = { onApply(hsv.toArgb()) }, modifier = Modifier.testTag(SettingsScreenTestTags.CUSTOM_COLOR_APPLY)) {
                Text(stringResource(R.string.settings_apply))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_cancel)) } },
    )
}

/**
 * colorToHSV writes hue, saturation and value into the three slots in that order; for 0xFFFF0000
 * they are 0, 1 and 1. The alpha channel is not carried over.
 */
private fun hsvColorOf(argb: Int): HsvColor =
    FloatArray(3).also { android.graphics.Color.colorToHSV(argb, it) }.let { HsvColor(it[0], it[1], it[2]) }

/**
 * HSVToColor returns a fully opaque colour, so applying the dialog always stores alpha 0xFF,
 * whatever alpha the initial colour had.
 */
private fun HsvColor.toArgb(): Int = android.graphics.Color.HSVToColor(floatArrayOf(hue, saturation, value))
