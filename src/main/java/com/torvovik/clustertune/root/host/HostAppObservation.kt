/*
 * The window list from one sample; error is set when the read failed.
 */
package com.torvovik.clustertune.root.host

data class HostAppObservation(
    val windows: List<HostAppWindow>,
    val error: String? = null,
)
