/*
 * Wraps TunerViewModel.consumeStatusMessage as a no-argument function value, forwarding each call
 * unchanged.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.ui.TunerViewModel

class ConsumeStatusMessageAction(
    private val viewModel: TunerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.consumeStatusMessage()
    }
}
