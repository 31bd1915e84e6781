/*
 * Supplies the activity's default ViewModelProvider.Factory as a no-argument function value,
 * reading it from the activity on each call instead of holding its own copy.
 */
package com.torvovik.clustertune

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultFactoryProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
