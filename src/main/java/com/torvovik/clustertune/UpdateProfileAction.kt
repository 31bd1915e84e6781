/*
 * Forwards a profile's current name, its new name and a TunerState to
 * TunerViewModel.updateProfile. Both names are Strings, so swapping them at a call site still
 * compiles.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.model.TunerState
import com.torvovik.clustertune.ui.TunerViewModel

class UpdateProfileAction(
    private val viewModel: TunerViewModel,
) : (String, String, TunerState) -> Unit {
    override fun invoke(currentName: String, newName: String, values: TunerState) {
        viewModel.updateProfile(currentName = currentName, newName = newName, values = values)
    }
}
