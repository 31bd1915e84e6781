/*
 * Adapts a flow of GPU strings into positive-Int-or-null values, using a ParsedGpuValueCollector
 * for each collection.
 */
package com.torvovik.clustertune.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ParsedGpuValueFlow(
    private val flow: Flow<String?>,
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        flow.collect(ParsedGpuValueCollector(collector))
    }
}
