/*
 * Exposes TunerViewModel.createUserProfile as a two-argument function value that passes a profile
 * name and a TunerState through unchanged.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.model.TunerState
import com.torvovik.clustertune.ui.TunerViewModel

class CreateUserProfileAction(
    private val viewModel: TunerViewModel,
) : (String, TunerState) -> Unit {
    override fun invoke(name: String, values: TunerState) {
        viewModel.createUserProfile(name = name, values = values)
    }
}
