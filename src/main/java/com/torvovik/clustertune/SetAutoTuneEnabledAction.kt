/*
 * Forwards a Boolean flag to TunerViewModel.setAutoTuneEnabled, exposed as a one-argument function
 * value.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.ui.TunerViewModel

class SetAutoTuneEnabledAction(
    private val viewModel: TunerViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAutoTuneEnabled(enabled = enabled)
    }
}
