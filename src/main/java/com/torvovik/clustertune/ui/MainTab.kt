package com.torvovik.clustertune.ui

/**
 * Private, so only code in this file can use these tabs.
 */
private enum class MainTab {
    PROFILES,
    APPS,
    HISTORY,
}
