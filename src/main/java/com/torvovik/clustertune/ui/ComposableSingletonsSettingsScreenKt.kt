package com.torvovik.clustertune.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torvovik.clustertune.R

/**
 * Every lambda here captures no state, so each is built once and the same instance is handed to
 * the screen on every recomposition. Compose can then skip a slot whose lambda argument has not
 * changed. Adding a captured value would break that reuse.
 */
object `ComposableSingletons$SettingsScreenKt` {
  // START: Compose Singletons lambdas
  internal val `lambda$_810873119`: @Composable() () -> Unit = { Text(text = stringResource(id = R.string.settings_use_percentages), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  internal val `lambda$_588805403`: @Composable() () -> Unit = { Text(text = stringResource(id = R.string.settings_use_percentages_description), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }

  internal val `lambda$_1634615286`: @Composable() () -> Unit = { Text(text = stringResource(id = R.string.settings_enable_autotune), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  internal val `lambda$1319062286`: @Composable() () -> Unit = { Text(text = stringResource(id = R.string.settings_enable_autotune_description), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }

  internal val `lambda$_896249111`: @Composable() () -> Unit = { Text(text = stringResource(id = R.string.settings_check_automatically), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  /**
   * With no style given, the text takes LocalTextStyle from whatever slot hosts it.
   */
  internal val `lambda$_742448562`: @Composable() () -> Unit = { Text(text = stringResource(id = R.string.settings_every_days)) }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
   * directly as a button's content.
   */
  internal val `lambda$_1900033219`: @Composable() RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_check_now)) }

  internal val `lambda$_1423827104`: @Composable() () -> Unit = { Text(text = stringResource(id = R.string.settings_include_prereleases), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  internal val `lambda$_1356965785`: @Composable() RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_add_tile)) }

  internal val `lambda$580483239`: @Composable() () -> Unit = { Text(text = stringResource(id = R.string.settings_left_edge_profile_picker), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  internal val `lambda$_760806485`: @Composable() () -> Unit = { Text(text = stringResource(id = R.string.settings_left_edge_profile_picker_description), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }

  internal val `lambda$1318849414`: @Composable() () -> Unit = { Text(text = stringResource(id = R.string.settings_apply_last_profile_after_boot), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  internal val `lambda$302035457`: @Composable() () -> Unit = { Text(text = stringResource(id = R.string.settings_use_sleep_profile_description), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }

  internal val `lambda$_2127417922`: @Composable() () -> Unit = { Text(text = stringResource(id = R.string.settings_show_profile_name_on_switch), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }

  internal val `lambda$1472649963`: @Composable() () -> Unit = { Text(text = stringResource(id = R.string.settings_entries)) }

  /**
   * The text resolves through stringResource during composition, so it follows the current locale
   * and configuration.
   */
  internal val `lambda$1498760110`: @Composable() RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_import)) }

  internal val `lambda$1265533605`: @Composable() RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_export)) }

  internal val `lambda$_1034215888`: @Composable() RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_reset)) }

  internal val `lambda$1539068870`: @Composable() RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_app_access_remove)) }

  internal val `lambda$507210420`: @Composable() RowScope.() -> Unit = { Text(text = stringResource(id = R.string.settings_done)) }
  // END: Compose Singletons lambdas
}
