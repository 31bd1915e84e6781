package com.torvovik.clustertune.api

/** Result of applying an external request. */
data class ExternalApiApplied(
    val maximums: Map<Int, Int>,
    val gpuMaximum: Int?,
    val revision: String?,
)
