package com.torvovik.clustertune.ui

import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.model.ProfileSource

/** Every non-virtual profile plus the virtual stock profile, in the given order. */
fun profilesForCompactPicker(
    profiles: List<PerformanceProfile>,
): List<PerformanceProfile> =
    profiles.filter { profile ->
        profile.source != ProfileSource.VIRTUAL || profile.id == "virtual_stock"
    }
