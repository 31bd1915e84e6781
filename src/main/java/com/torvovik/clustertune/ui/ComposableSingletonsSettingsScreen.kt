/*
 * Holds the settings screen's fixed text pieces as composable lambdas, each reading one string
 * resource and showing it in a Text. Because they live in an object, every caller gets the same
 * lambda instance, which can be passed straight into the slots of other composables. Three styles
 * recur: titles in semi-bold titleSmall, descriptions in bodySmall with the onSurfaceVariant
 * colour, and plain labels that take the surrounding style.
 */
package com.torvovik.clustertune.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torvovik.clustertune.R

/**
 * Members are internal, so only this module can use them, and none take parameters, so text that
 * depends on state cannot come from here.
 */
object ComposableSingletonsSettingsScreen {
  internal val usePercentagesTitle: @Composable () -> Unit = { Text(text = stringResource(id = R.string.settings_use_percentages), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  /**
   * The onSurfaceVariant colour dims descriptions so they read as secondary to the semi-bold
   * titles.
   */
  internal val usePercentagesDescription: @Composable () -> Unit = { Text(text = stringResource(id = R.string.settings_use_percentages_description), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }

  internal val enableAutoTuneTitle: @Composable () -> Unit = { Text(text = stringResource(id = R.string.settings_enable_autotune), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  internal val enableAutoTuneDescription: @Composable () -> Unit = { Text(text = stringResource(id = R.string.settings_enable_autotune_description), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }

  internal val checkAutomaticallyTitle: @Composable () -> Unit = { Text(text = stringResource(id = R.string.settings_check_automatically), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  /**
   * No style or colour is given, so this label takes whatever text style its container provides.
   */
  internal val everyDaysLabel: @Composable () -> Unit = { Text(text = stringResource(id = R.string.settings_every_days)) }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, which runs inside a Row.
   * A plain () -> Unit would not fit that slot's type.
   */
  internal val checkNowLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_check_now)) }

  internal val includePrereleasesTitle: @Composable () -> Unit = { Text(text = stringResource(id = R.string.settings_include_prereleases), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  internal val addTileLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_add_tile)) }

  internal val leftEdgeProfilePickerTitle: @Composable () -> Unit = { Text(text = stringResource(id = R.string.settings_left_edge_profile_picker), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  internal val leftEdgeProfilePickerDescription: @Composable () -> Unit = { Text(text = stringResource(id = R.string.settings_left_edge_profile_picker_description), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }

  internal val applyLastProfileAfterBootTitle: @Composable () -> Unit = { Text(text = stringResource(id = R.string.settings_apply_last_profile_after_boot), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  internal val useSleepProfileDescription: @Composable () -> Unit = { Text(text = stringResource(id = R.string.settings_use_sleep_profile_description), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }

  internal val showProfileNameOnSwitchTitle: @Composable () -> Unit = { Text(text = stringResource(id = R.string.settings_show_profile_name_on_switch), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  /**
   * Unlike the button labels, this one has no RowScope receiver, so it fits slots typed as a plain
   * composable lambda.
   */
  internal val entriesLabel: @Composable () -> Unit = { Text(text = stringResource(id = R.string.settings_entries)) }

  internal val importLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_import)) }

  internal val exportLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_export)) }

  /**
   * Only the text is given here. Anything the reset does, or asks first, comes from the button
   * that shows it.
   */
  internal val resetLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_reset)) }

  internal val appAccessRemoveLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_app_access_remove)) }

  internal val doneLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_done)) }
}
