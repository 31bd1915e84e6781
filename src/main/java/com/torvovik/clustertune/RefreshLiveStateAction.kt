/*
 * Wraps TunerViewModel.refreshLiveState as a no-argument function value, forwarding each call.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.ui.TunerViewModel

class RefreshLiveStateAction(
    private val viewModel: TunerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshLiveState()
    }
}
