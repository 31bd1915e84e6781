/*
 * Adapts the view model to a no-argument callback, where each invocation refreshes its live state.
 */
package com.torvovik.clustertune.overlay

import com.torvovik.clustertune.ui.TunerViewModel

internal class RefreshLiveStateAction(
    private val viewModel: TunerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshLiveState()
    }
}
