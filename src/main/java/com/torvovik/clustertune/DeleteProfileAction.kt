/*
 * Forwards a profile name to TunerViewModel.deleteProfile as a one-argument function value.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.ui.TunerViewModel

class DeleteProfileAction(
    private val viewModel: TunerViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.deleteProfile(name = name)
    }
}
