/*
 * Callback object forwarding each invocation to PluginEditActivity.cancel.
 */
package com.torvovik.clustertune.plugin

internal class MessageCancelAction(private val receiver: PluginEditActivity) : () -> Unit {
    override fun invoke() {
        receiver.cancel()
    }
}
