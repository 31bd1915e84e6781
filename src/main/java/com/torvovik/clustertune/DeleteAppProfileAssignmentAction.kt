/*
 * Forwards a package name to TunerViewModel.deleteAppProfileAssignment as a one-argument function
 * value.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.ui.TunerViewModel

class DeleteAppProfileAssignmentAction(
    private val viewModel: TunerViewModel,
) : (String) -> Unit {
    override fun invoke(packageName: String) {
        viewModel.deleteAppProfileAssignment(packageName = packageName)
    }
}
