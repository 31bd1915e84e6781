package com.torvovik.clustertune.api

/** Maximum and minimum CPU step tables. */
data class CpuSteps(val maximums: List<Int>, val minimums: List<Int>)
