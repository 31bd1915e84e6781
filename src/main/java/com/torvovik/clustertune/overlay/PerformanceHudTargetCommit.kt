package com.torvovik.clustertune.overlay

private class PerformanceHudTargetCommit(
    private val service: OverlayHostService
) : (String, Int, Int) -> Unit {

    /**
     * Arguments pass straight through, frequencies in kHz with min before max.
     */
    override fun invoke(packageName: String, minFreqKhz: Int, maxFreqKhz: Int) {
        service.commitPerformanceHudTarget(packageName, minFreqKhz, maxFreqKhz)
    }
}
