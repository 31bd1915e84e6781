/*
 * Forwards an Int color value to TunerViewModel.setAccentColor as a one-argument function value.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.ui.TunerViewModel

class SetAccentColorAction(
    private val viewModel: TunerViewModel,
) : (Int) -> Unit {
    override fun invoke(color: Int) {
        viewModel.setAccentColor(color = color)
    }
}
