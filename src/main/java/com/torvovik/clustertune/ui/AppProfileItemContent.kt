package com.torvovik.clustertune.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.InstalledAppInfo
import com.torvovik.clustertune.model.PerformanceProfile

@Composable
private fun LazyItemScope.AppProfileItemContent(
    index: Int,
    items: List<AppListItem>,
    assignmentsByPackage: Map<String, AppProfileAssignment>,
    profilesById: Map<String, PerformanceProfile>,
    onConfigureApp: (InstalledAppInfo) -> Unit,
) {
    // index must be within items, or this throws.
    when (val item = items[index]) {
        is AppListItem.Header -> AppListHeader(section = item.section)
        is AppListItem.App -> {
            val assignment = assignmentsByPackage[item.app.packageName]
            // Apps with no assignment get a null label rather than a default profile name. Every
            // app row stays clickable either way.
            val profileLabel = assignment?.let { appProfileAssignmentLabel(it, profilesById) }
            AppProfileAppRow(
                app = item.app,
                profileLabel = profileLabel,
                onClick = { onConfigureApp(item.app) }
            )
        }
    }
}
