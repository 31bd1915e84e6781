/*
 * Passes the chosen AppColorSource to TunerViewModel.setColorSource, wrapped as a one-argument
 * function value for callers that expect a lambda.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.model.AppColorSource
import com.torvovik.clustertune.ui.TunerViewModel

class SetColorSourceAction(
    private val viewModel: TunerViewModel,
) : (AppColorSource) -> Unit {
    override fun invoke(source: AppColorSource) {
        viewModel.setColorSource(source = source)
    }
}
