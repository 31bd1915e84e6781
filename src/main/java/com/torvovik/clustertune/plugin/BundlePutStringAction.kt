/*
 * Adapts a Bundle into a key-value callback that stores each pair as a string extra.
 */
package com.torvovik.clustertune.plugin

import android.os.Bundle

internal class BundlePutStringAction(private val receiver: Bundle) : (String, String) -> Unit {
    override fun invoke(key: String, value: String) {
        receiver.putString(key, value)
    }
}
