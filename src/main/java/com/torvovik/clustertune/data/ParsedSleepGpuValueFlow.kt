/*
 * Adapts a string flow into positive-Int-or-null values by passing each upstream emission through
 * ParsedSleepGpuValueCollector.
 */
package com.torvovik.clustertune.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ParsedSleepGpuValueFlow(
    private val flow: Flow<String?>,
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        flow.collect(ParsedSleepGpuValueCollector(collector))
    }
}
