/*
 * Describes one app list section; bubbleLabel defaults to title.
 */
package com.torvovik.clustertune.ui

data class AppListSection(
    val key: String,
    val title: String,
    val railLabel: String,
    val bubbleLabel: String = title,
)
