/*
 * Forwards an Int color to TunerViewModel.setCustomAccentColor, exposed as a one-argument function
 * value.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.ui.TunerViewModel

class SetCustomAccentColorAction(
    private val viewModel: TunerViewModel,
) : (Int) -> Unit {
    override fun invoke(color: Int) {
        viewModel.setCustomAccentColor(color = color)
    }
}
