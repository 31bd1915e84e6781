package com.torvovik.clustertune.apps

import com.torvovik.clustertune.apps.AppProfileCoordinator.AssignmentConfiguration
import com.torvovik.clustertune.apps.AppProfileCoordinator.ProfileConfiguration
import com.torvovik.clustertune.model.EffectiveProfileState

/**
 * Groups assignments, effective settings and the listening flag into one value, passing each
 * through unchanged.
 */
internal fun buildProfileConfiguration(
    assignments: AssignmentConfiguration,
    settings: EffectiveProfileState?,
    scoreResolverListening: Boolean,
): ProfileConfiguration = ProfileConfiguration(
    assignments = assignments,
    settings = settings,
    scoreResolverListening = scoreResolverListening,
)
