/*
 * Packs assignments and profiles into one configuration. Assignments are sorted by package name so
 * their input order doesn't matter, while profiles keep theirs.
 */
package com.torvovik.clustertune.apps

import com.torvovik.clustertune.apps.AppProfileCoordinator.AssignmentConfiguration
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.PerformanceProfile

internal fun buildAssignmentConfiguration(
    assignments: List<AppProfileAssignment>,
    profiles: List<PerformanceProfile>,
): AssignmentConfiguration = AssignmentConfiguration(
    assignments = assignments.sortedBy(AppProfileAssignment::packageName),
    profiles = profiles,
)
