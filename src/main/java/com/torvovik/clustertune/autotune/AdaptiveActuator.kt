/*
 * Names a tuning target: a CPU policy number or a GPU id.
 */
package com.torvovik.clustertune.autotune

sealed interface AdaptiveActuator {
    data class CpuPolicy(val policyId: Int) : AdaptiveActuator
    data class Gpu(val id: String) : AdaptiveActuator
}
