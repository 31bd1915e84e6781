/*
 * Const tag strings for the performance HUD's waiting state, overlay, each row, the auto-tune
 * slider and the three graphs. Being compile-time constants, they can be used wherever a constant
 * string is required.
 */
package com.torvovik.clustertune.ui

object PerformanceHudTestTags {
    const val WAITING = "performance_hud_waiting"
    const val OVERLAY = "performance_hud_overlay"
    const val FRAME_ROW = "performance_hud_frame_row"
    const val CPU_ROW = "performance_hud_cpu_row"
    const val GPU_ROW = "performance_hud_gpu_row"
    const val TEMPERATURE_ROW = "performance_hud_temperature_row"
    const val OEM_PROFILE_ROW = "performance_hud_oem_profile_row"
    const val FAN_PROFILE_ROW = "performance_hud_fan_profile_row"
    const val TUNE_MODE_ROW = "performance_hud_tune_mode_row"
    const val AUTO_TUNE_SLIDER = "performance_hud_auto_tune_slider"
    const val FRAME_GRAPH = "performance_hud_frame_graph"
    const val CPU_GRAPH = "performance_hud_cpu_graph"
    const val GPU_GRAPH = "performance_hud_gpu_graph"
}
