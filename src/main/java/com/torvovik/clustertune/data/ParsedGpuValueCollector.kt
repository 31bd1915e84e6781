/*
 * Turns nullable GPU strings into positive Ints: "300" emits 300, while null, "0" and "x" emit
 * null.
 */
package com.torvovik.clustertune.data

import kotlinx.coroutines.flow.FlowCollector

internal class ParsedGpuValueCollector(
    private val collector: FlowCollector<Int?>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        collector.emit(value?.toIntOrNull()?.takeIf { it > 0 })
    }
}
