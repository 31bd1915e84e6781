/*
 * Wraps TunerViewModel.consumeErrorMessage as a no-argument function value, forwarding each call
 * unchanged.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.ui.TunerViewModel

class ConsumeErrorMessageAction(
    private val viewModel: TunerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.consumeErrorMessage()
    }
}
