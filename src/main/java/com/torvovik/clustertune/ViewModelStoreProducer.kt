/*
 * Returns the activity's own ViewModelStore on every call, packaged as a no-argument function
 * value.
 */
package com.torvovik.clustertune

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
