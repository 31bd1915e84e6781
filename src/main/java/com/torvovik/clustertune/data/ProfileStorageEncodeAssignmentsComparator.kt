/*
 * Orders app profile assignments by label, ignoring case, so labels like "Maps" and "maps" compare
 * as 0.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.AppProfileAssignment
import java.util.Comparator
import java.util.Locale

class ProfileStorageEncodeAssignmentsComparator : Comparator<AppProfileAssignment> {
    override fun compare(a: AppProfileAssignment, b: AppProfileAssignment): Int =
        compareValues(a.appLabel.lowercase(Locale.ROOT), b.appLabel.lowercase(Locale.ROOT))
}
