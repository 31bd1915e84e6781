/*
 * Pairs a list of app profile assignments with a flag saying whether they were updated.
 */
package com.torvovik.clustertune.data

import com.torvovik.clustertune.model.AppProfileAssignment

data class ConditionalAutoTuneTargetUpdate(
    val assignments: List<AppProfileAssignment>,
    val updated: Boolean
)
