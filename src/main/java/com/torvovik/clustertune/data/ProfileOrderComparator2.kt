/*
 * Ranks performance profiles ascending by their order value, comparing exactly as
 * ProfileOrderComparator does.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.PerformanceProfile

import kotlin.comparisons.compareValues

class ProfileOrderComparator2 : Comparator<PerformanceProfile> {
    override fun compare(a: PerformanceProfile, b: PerformanceProfile) = compareValues(a.order, b.order)
}
