/*
 * Renders the app list's rows: section headers, and app rows labeled with the profile assignment
 * that applies to each app. AppProfileItemContent picks the item at an index, finds the app's
 * assignment by package name, turns it into text with appProfileAssignmentLabel and draws
 * AppProfileAppRow. A click on that row hands the app to onConfigureApp.
 */
package com.torvovik.clustertune.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.InstalledAppInfo
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.ui.designsystem.component.CtRowSurface

@Composable
internal fun LazyItemScope.AppProfileItemContent(
    index: Int,
    items: List<AppListItem>,
    assignmentsByPackage: Map<String, AppProfileAssignment>,
    profilesById: Map<String, PerformanceProfile>,
    onConfigureApp: (InstalledAppInfo) -> Unit,
) {
    // index must lie within items, or the lookup throws.
    when (val item = items[index]) {
        is AppListItem.Header -> AppListHeader(section = item.section)
        is AppListItem.App -> {
            val assignment = assignmentsByPackage[item.app.packageName]
            // An app without an assignment gets a null label, so its row shows only the app name.
            val profileLabel = assignment?.let { appProfileAssignmentLabel(it, profilesById) }
            AppProfileAppRow(
                app = item.app,
                profileLabel = profileLabel,
                onClick = { onConfigureApp(item.app) }
            )
        }
    }
}

@Composable
internal fun AppListHeader(section: AppListSection) {
    Text(
        section.title,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
    )
}

/** One app with its assignment's label, or none when it has no assignment. */
@Composable
internal fun AppProfileAppRow(
    app: InstalledAppInfo,
    profileLabel: String?,
    onClick: () -> Unit,
) {
    // The test tag is built from the package name, which gives each app row its own tag.
    CtRowSurface(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp).testTag(TunerScreenTestTags.appRow(app.packageName)),
        onClick = onClick,
    ) {
        // The icon has no content description, since the label beside it names the app.
        AppIcon(app.icon, contentDescription = null, modifier = Modifier.size(36.dp))
        Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(app.label, style = MaterialTheme.typography.bodyLarge)
            if (profileLabel != null) {
                Text(profileLabel, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/** What an assignment applies: its profile's name, an Auto Tune target, or custom values. */
internal fun appProfileAssignmentLabel(
    assignment: AppProfileAssignment,
    profilesById: Map<String, PerformanceProfile>,
): String = when {
    // Auto Tune is checked first, so an assignment marked as both Auto Tune and custom shows as
    // Auto Tune. A target of 60 reads Auto Tune · 60 FPS.
    assignment.isAutoTune -> "Auto Tune · ${assignment.autoTuneTargetFps} FPS"
    // Custom also takes priority over the profile lookup. Otherwise, an id absent from
    // profilesById shows Missing profile.
    assignment.isCustom -> "Custom"
    else -> profilesById[assignment.profileId]?.name ?: "Missing profile"
}
