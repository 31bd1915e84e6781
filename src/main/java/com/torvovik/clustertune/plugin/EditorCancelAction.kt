/*
 * Callback that forwards each invocation to the editor activity's cancel.
 */
package com.torvovik.clustertune.plugin

internal class EditorCancelAction(private val receiver: PluginEditActivity) : () -> Unit {
    override fun invoke() {
        receiver.cancel()
    }
}
