/*
 * Pairs a visible-app snapshot with the profile configuration into the single input the
 * coordinator reconciles, passing both unchanged.
 */
package com.torvovik.clustertune.apps

import com.torvovik.clustertune.apps.AppProfileCoordinator.CoordinatorInput
import com.torvovik.clustertune.apps.AppProfileCoordinator.ProfileConfiguration

internal fun buildCoordinatorInput(
    snapshot: VisibleAppSnapshot,
    profile: ProfileConfiguration,
): CoordinatorInput = CoordinatorInput(
    snapshot = snapshot,
    profile = profile,
)
