/*
 * Sorts app profile assignments by package name, using compareValues on the two names in their
 * natural order.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.AppProfileAssignment

import kotlin.comparisons.compareValues

class AppPackageNameComparator : Comparator<AppProfileAssignment> {
    override fun compare(a: AppProfileAssignment, b: AppProfileAssignment) = compareValues(a.packageName, b.packageName)
}
