/*
 * Sends an apply request to the engine's maximum-only path when maximumsOnly is set, otherwise to
 * full application.
 */
package com.torvovik.clustertune.root.host

internal object HostProfileApplyDispatcher {
    @JvmStatic
    fun applyOrThrow(engine: HostApplyEngine, capabilities: HostCapabilities, request: ApplyRequest) {
        if (request.maximumsOnly) engine.applyMaxOnlyOrThrow(capabilities, request)
        else engine.applyOrThrow(capabilities, request)
    }
}
