/*
 * Sorts performance profiles by their order value, ascending; equal order values compare as zero.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.PerformanceProfile

import kotlin.comparisons.compareValues

class ProfileOrderComparator : Comparator<PerformanceProfile> {
    override fun compare(a: PerformanceProfile, b: PerformanceProfile) = compareValues(a.order, b.order)
}
