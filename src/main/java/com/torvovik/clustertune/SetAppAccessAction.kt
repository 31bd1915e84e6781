/*
 * Forwards an AppAccessItem and an enabled flag to TunerViewModel.setAppAccess, presented as a
 * two-argument function value for callers expecting a lambda.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.model.AppAccessItem
import com.torvovik.clustertune.ui.TunerViewModel

class SetAppAccessAction(
    private val viewModel: TunerViewModel,
) : (AppAccessItem, Boolean) -> Unit {
    override fun invoke(item: AppAccessItem, enabled: Boolean) {
        viewModel.setAppAccess(item = item, enabled = enabled)
    }
}
