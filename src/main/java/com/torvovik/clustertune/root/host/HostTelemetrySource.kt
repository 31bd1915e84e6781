/*
 * Declares a module-internal telemetry source; end does nothing by default, so implementers need
 * not override it.
 */
package com.torvovik.clustertune.root.host

internal interface HostTelemetrySource {
    fun capabilities(): HostAutoCapabilities

    fun begin(
        packageName: String,
        targetFps: Int,
    ): Result<Unit>

    fun sample(): HostRawTelemetry

    fun end() = Unit
}
