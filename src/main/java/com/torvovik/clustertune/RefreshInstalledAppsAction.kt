/*
 * Wraps TunerViewModel.refreshInstalledApps as a no-argument function value for callers that
 * expect a lambda.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.ui.TunerViewModel

class RefreshInstalledAppsAction(
    private val viewModel: TunerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshInstalledApps()
    }
}
