/*
 * Serves as a Compose DisposableEffect result: when the effect is disposed, it removes the given
 * observer from the activity's lifecycle.
 */
package com.torvovik.clustertune

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposer(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
