/*
 * Declares the host operations the external API needs: reading context and tuner state, looking up
 * app labels, saving or deleting per-app profile assignments, requesting app detection and
 * applying targets.
 */
package com.torvovik.clustertune.api

import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.TunerState

/**
 * Framework-independent operations needed by the external API.
 */
interface ExternalApiBackend {
    val ownPackageName: String

    suspend fun readContext(): ExternalApiContext

    fun appLabel(packageName: String): String?

    suspend fun saveAssignment(assignment: AppProfileAssignment): Boolean

    suspend fun deleteAssignment(packageName: String): Boolean

    fun requestAppDetection()

    suspend fun readState(): TunerState

    /**
     * Returns the applied CPU maximums, an optional GPU maximum and an optional revision.
     */
    suspend fun apply(
        state: TunerState,
        target: ExternalApiTarget,
        expectedRevision: String?
    ): ExternalApiApplied
}
