/*
 * Sorts history entries by timestamp in descending order by swapping the compareValues arguments,
 * so 2000 comes before 1000.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.ProfileSwitchHistoryEntry
import java.util.Comparator

class ProfileStorageParseHistoryComparator : Comparator<ProfileSwitchHistoryEntry> {
    // Newest entries first
    override fun compare(a: ProfileSwitchHistoryEntry, b: ProfileSwitchHistoryEntry): Int =
        compareValues(b.timestampMillis, a.timestampMillis)
}
