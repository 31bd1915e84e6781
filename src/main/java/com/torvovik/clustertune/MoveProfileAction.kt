/*
 * Passes a profile name and an integer direction through to TunerViewModel.moveProfile as a
 * two-argument function value.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.ui.TunerViewModel

class MoveProfileAction(
    private val viewModel: TunerViewModel,
) : (String, Int) -> Unit {
    override fun invoke(name: String, direction: Int) {
        viewModel.moveProfile(name = name, direction = direction)
    }
}
