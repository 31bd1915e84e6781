/*
 * Hands an AppAccessItem to TunerViewModel.removeAppAccess as a one-argument function value, so
 * callers can pass it around like a lambda.
 */
package com.torvovik.clustertune

import com.torvovik.clustertune.model.AppAccessItem
import com.torvovik.clustertune.ui.TunerViewModel

class RemoveAppAccessAction(
    private val viewModel: TunerViewModel,
) : (AppAccessItem) -> Unit {
    override fun invoke(item: AppAccessItem) {
        viewModel.removeAppAccess(item = item)
    }
}
