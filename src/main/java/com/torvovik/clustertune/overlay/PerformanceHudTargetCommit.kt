package com.torvovik.clustertune.overlay

internal class PerformanceHudTargetCommit(
    private val service: OverlayHostService
) : (String, Int, Int) -> Unit {

    /**
     * Arguments pass straight through: the app, the Auto Tune target picked on the HUD, then the
     * target configured before.
     */
    override fun invoke(packageName: String, targetFps: Int, configuredTargetFps: Int) {
        service.commitPerformanceHudTarget(packageName, targetFps, configuredTargetFps)
    }
}
