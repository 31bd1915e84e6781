/*
 * Lists the kinds of history events, each paired with a readable label string.
 */
package com.torvovik.clustertune.model

enum class HistoryEventType(val label: String) {
    PROFILE("Profile"),
    APP("App switch"),
    SLEEP("Sleep"),
    WAKE("Wake"),
    BOOT("Boot"),
    AUTO_TUNE("Auto Tune"),
    SERVICE("Service"),
    ERROR("Error"),
}
