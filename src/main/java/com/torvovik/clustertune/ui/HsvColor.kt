/*
 * Holds a colour as separate hue, saturation and value floats.
 */
package com.torvovik.clustertune.ui

data class HsvColor(
    val hue: Float,
    val saturation: Float,
    val value: Float,
)
