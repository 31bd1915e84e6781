/*
 * Parses sleep GPU strings into positive Ints, and emits null for null, non-numeric, zero or
 * negative input.
 */
package com.torvovik.clustertune.data

import kotlinx.coroutines.flow.FlowCollector

internal class ParsedSleepGpuValueCollector(
    private val collector: FlowCollector<Int?>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        collector.emit(value?.toIntOrNull()?.takeIf { it > 0 })
    }
}
