/*
 * Holds one thermal reading of a given type, with its temperature in millidegrees Celsius.
 */
package com.torvovik.clustertune.root.host

data class HostThermalReading(
    val type: String,
    val temperatureMilliCelsius: Long,
)
