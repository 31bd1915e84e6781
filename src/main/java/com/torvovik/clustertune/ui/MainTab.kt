package com.torvovik.clustertune.ui

/**
 * The tuner screen's tabs.
 */
internal enum class MainTab {
    PROFILES,
    APPS,
    HISTORY,
}
