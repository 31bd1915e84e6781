/*
 * One app window's package, display, focus and last activity time.
 */
package com.torvovik.clustertune.root.host

data class HostAppWindow(
    val packageName: String,
    val displayId: Int,
    val focused: Boolean,
    val lastActiveTime: Long,
    val basePackageName: String? = null,
)
