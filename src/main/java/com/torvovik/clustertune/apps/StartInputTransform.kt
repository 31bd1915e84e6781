/*
 * Returns the given coordinator input unchanged and ignores the Unit value.
 */
package com.torvovik.clustertune.apps

internal class StartInputTransform {
    suspend operator fun invoke(
        input: AppProfileCoordinator.CoordinatorInput,
        it: Unit,
    ): AppProfileCoordinator.CoordinatorInput = input
}
