/*
 * Holds fixed pieces of tuner-screen UI as composable lambdas in object fields, so each one is
 * created once and the same instance is returned on every access. Lambdas typed RowScope.() ->
 * Unit fit Row-based content slots such as Material3 button content, and the plain () -> Unit ones
 * fit other slots like tab labels, icons and placeholders. None of them reads outside state; text,
 * icons and styling are fixed, and colors come from the current MaterialTheme when each lambda
 * composes.
 */
package com.torvovik.clustertune.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torvovik.clustertune.ui.designsystem.component.CtIcon

// Shared composable lambdas used by the tuner screen.
internal object ComposableSingletonsTunerScreen {
  /**
   * Because the receiver is RowScope, this lambda can only be passed to a slot that supplies a Row
   * scope, not to a plain () -> Unit slot.
   */
  internal val removeLabel:
      @Composable
      RowScope.() -> Unit = @Composable {
    Text("Remove")
  }

  internal val cancelLabel:
      @Composable
      RowScope.() -> Unit = @Composable {
    Text("Cancel")
  }

  internal val applyLabel:
      @Composable
      RowScope.() -> Unit = @Composable {
    Text("Apply")
  }

  /**
   * Same content as applyLabel but a separate instance, so editing one leaves the other unchanged.
   */
  internal val profileNameApplyLabel:
      @Composable
      RowScope.() -> Unit = @Composable {
    Text("Apply")
  }

  /**
   * Fills all available space and centers the text, so it serves as an empty-state placeholder for
   * whatever area hosts it; the alpha 0.72 copy dims onSurfaceVariant further.
   */
  internal val noProfilesMessage: @Composable () -> Unit = @Composable {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Text(
          text = "No profiles available",
          style = MaterialTheme.typography.labelLarge,
          color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
          fontWeight = FontWeight.SemiBold,
      )
    }
  }

  internal val scanningClustersMessage: @Composable () -> Unit = @Composable {
    Text(
        text = "Scanning CPU clusters...",
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * No progress value is passed, so the Material3 indicator runs indeterminate, kept small at
   * 20.dp with a 2.5.dp stroke.
   */
  internal val scanningIndicator: @Composable () -> Unit = @Composable {
    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.5.dp)
  }

  internal val settingsIcon: @Composable () -> Unit = @Composable {
    CtIcon(
        vector = Icons.Outlined.Settings,
        contentDescription = "Settings",
        tint = MaterialTheme.colorScheme.onSurface,
    )
  }

  internal val overrideLabel:
      @Composable
      RowScope.() -> Unit = @Composable {
    Text(
        text = "Override",
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
    )
  }

  internal val profilesTabLabel: @Composable () -> Unit = @Composable {
    Text("Profiles")
  }

  internal val profilesTabIcon: @Composable () -> Unit = @Composable {
    CtIcon(vector = Icons.Outlined.Memory, contentDescription = null)
  }

  internal val appsTabLabel: @Composable () -> Unit = @Composable {
    Text("Apps")
  }

  internal val appsTabIcon: @Composable () -> Unit = @Composable {
    CtIcon(vector = Icons.Outlined.Apps, contentDescription = null)
  }

  internal val historyTabLabel: @Composable () -> Unit = @Composable {
    Text("History")
  }

  internal val historyTabIcon: @Composable () -> Unit = @Composable {
    CtIcon(vector = Icons.Outlined.History, contentDescription = null)
  }

  /**
   * Uses the same Settings vector as settingsIcon but with its own content description and the
   * primary tint instead of onSurface.
   */
  internal val openFullAppIcon: @Composable () -> Unit = @Composable {
    CtIcon(
        vector = Icons.Outlined.Settings,
        contentDescription = "Open full app",
        tint = MaterialTheme.colorScheme.primary,
    )
  }

  internal val profileNameLabel: @Composable () -> Unit = @Composable {
    Text("Profile name")
  }

  /**
   * Tinted with the theme's error color, unlike the other icons here.
   */
  internal val deleteProfileIcon: @Composable () -> Unit = @Composable {
    CtIcon(
        vector = Icons.Outlined.Delete,
        contentDescription = "Delete profile",
        tint = MaterialTheme.colorScheme.error,
    )
  }

  /**
   * Same content as cancelLabel but kept as its own instance.
   */
  internal val profileNameCancelLabel:
      @Composable
      RowScope.() -> Unit = @Composable {
    Text("Cancel")
  }
}
