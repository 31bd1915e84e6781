/*
 * Orders performance profiles by their order value, smallest first; profiles with equal order
 * values compare as 0.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.PerformanceProfile
import java.util.Comparator

class ProfileStorageParseProfilesComparator : Comparator<PerformanceProfile> {
    override fun compare(a: PerformanceProfile, b: PerformanceProfile): Int =
        compareValues(a.order, b.order)
}
