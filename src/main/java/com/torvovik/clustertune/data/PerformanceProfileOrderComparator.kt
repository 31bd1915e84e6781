/*
 * Orders performance profiles by ascending order value, smaller values first.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.PerformanceProfile

class PerformanceProfileOrderComparator : Comparator<PerformanceProfile> {
    override fun compare(o1: PerformanceProfile, o2: PerformanceProfile): Int =
        compareValues(o1.order, o2.order)
}
