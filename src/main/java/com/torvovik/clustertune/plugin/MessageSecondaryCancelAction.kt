/*
 * A second callback object that likewise calls the activity's cancel.
 */
package com.torvovik.clustertune.plugin

internal class MessageSecondaryCancelAction(private val receiver: PluginEditActivity) : () -> Unit {
    override fun invoke() {
        receiver.cancel()
    }
}
