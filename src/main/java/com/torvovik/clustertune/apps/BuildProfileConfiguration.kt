package com.torvovik.clustertune.apps

import com.torvovik.clustertune.apps.AppProfileCoordinator.AssignmentConfiguration
import com.torvovik.clustertune.apps.AppProfileCoordinator.ProfileConfiguration
import com.torvovik.clustertune.model.EffectiveProfileState

/**
 * Groups assignments, the effective state and the app detection flag into one value, passing each
 * through unchanged.
 */
internal fun buildProfileConfiguration(
    assignments: AssignmentConfiguration,
    effective: EffectiveProfileState?,
    appDetectionAvailable: Boolean,
): ProfileConfiguration = ProfileConfiguration(
    assignments = assignments,
    effective = effective,
    appDetectionAvailable = appDetectionAvailable,
)
