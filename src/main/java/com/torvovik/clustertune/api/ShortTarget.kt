package com.torvovik.clustertune.api

/** What a shorthand setting addresses: `cpuN`, `cpu` or `gpu`. */
sealed interface ShortTarget {
    /** `cpu` alone: every CPU policy; a `cpuN` setting for the same field wins over it. */
    data object AllCpus : ShortTarget

    /** `cpuN`: the CPU policy with this id. */
    data class Cpu(val id: Int) : ShortTarget

    data object Gpu : ShortTarget
}
