package com.torvovik.clustertune.root.host

/**
 * Writes ceilings and minimums and checks that they settled. A failed apply puts every node back
 * to the checkpoint taken before its first write.
 */
class HostApplyEngine internal constructor(
    private val fs: HostFilesystem,
    private val nowNanos: () -> Long = System::nanoTime,
    private val waitMillis: (Long) -> Unit = Thread::sleep,
) {
    /** Checks [request] against [capabilities] without writing; throws on the first fault. */
    fun validateProfileTargets(capabilities: HostCapabilities, request: ApplyRequest): HostResolvedMaximumTargets {
        val gpu = capabilities.gpu
        if (gpu != null && ((request.gpuId ?: gpu.id) != gpu.id || (request.gpuMaxPath ?: gpu.maxPath) != gpu.maxPath)) {
            throw HostIdentityMismatch("GPU domain changed: expected ${request.gpuId} at ${request.gpuMaxPath}")
        }
        val targets = resolveHostMaximumTargets(capabilities, request)
        // A table-less domain takes any positive ceiling; a reset may land off the table.
        capabilities.cpus.forEachIndexed { index, domain ->
            val target = targets.cpuTargets[index]
            require(targets.cpuResets[index] || target in domain.supportedFrequencies || domain.supportedFrequencies.isEmpty() && target > 0L) {
                "unsupported maximum for ${domain.id}: $target"
            }
        }
        targets.gpuTarget?.takeUnless { targets.gpuResetToStock }?.let { target ->
            val supported = requireNotNull(gpu).supportedFrequencies
            require(target in supported || supported.isEmpty() && target > 0L) { "unsupported GPU maximum: $target" }
        }
        validateHostProfileControls(capabilities, request, targets.cpuTargets)
        return targets
    }

    fun applyOrThrow(capabilities: HostCapabilities, request: ApplyRequest) = apply(capabilities, request, true)

    /** Auto Tune steps: ceilings only, minimums stay as they are. */
    fun applyMaxOnlyOrThrow(capabilities: HostCapabilities, request: ApplyRequest) = apply(capabilities, request, false)

    private fun apply(capabilities: HostCapabilities, request: ApplyRequest, withMinimums: Boolean) {
        val targets = validateProfileTargets(capabilities, request)
        val checkpoint = checkpoint(capabilities)
        var phase = HostApplyPhase.MUTATION
        try {
            capabilities.cpus.forEachIndexed { index, domain ->
                val accepted = if (targets.cpuResets[index]) targets.cpuStockTargets[index] else listOf(targets.cpuTargets[index])
                val minimum = request.cpuMin.getOrNull(index)?.takeIf { withMinimums }
                writeCeiling(domain.id, domain.maxPath, domain.minPath, targets.cpuImmediateMax[index], accepted, minimum) { phase = it }
            }
            val gpu = capabilities.gpu
            targets.gpuTarget?.let { target ->
                writeCeiling("gpu:${gpu!!.id}", gpu.maxPath, gpu.minPath, target, targets.gpuStockTargets, null) { phase = it }
            }
        } catch (error: Exception) {
            val restore = restore(checkpoint)
            throw HostApplyFailure(
                phase = if (restore.complete) phase else HostApplyPhase.ROLLBACK,
                mutationStarted = true,
                rollbackComplete = restore.complete,
                indeterminate = !restore.complete,
                message = "${error.message}" + restore.failures.joinToString("") { "; $it" },
                cause = error,
            )
        }
    }

    /** The maximum and minimum nodes of every domain, each minimum paired with its maximum. */
    internal fun checkpoint(capabilities: HostCapabilities): HostHardwareCheckpoint {
        fun node(path: String, maximum: Boolean, paired: String? = null) = HostCheckpointNode(
            path = path,
            value = fs.read(path)?.toLongOrNull() ?: error("cannot read $path"),
            mode = fs.mode(path) ?: error("cannot read permissions of $path"),
            maximum = maximum,
            pairedMaximumPath = paired,
        )
        val cpuNodes = capabilities.cpus.flatMap { listOf(node(it.maxPath, true), node(it.minPath, false, it.maxPath)) }
        val gpuNodes = capabilities.gpu?.let { gpu ->
            listOfNotNull(node(gpu.maxPath, true), gpu.minPath?.let { node(it, false, gpu.maxPath) })
        }.orEmpty()
        return HostHardwareCheckpoint(cpuNodes + gpuNodes)
    }

    /** Writes every checkpointed node back, domain by domain; a domain that fails does not stop the rest. */
    internal fun restore(checkpoint: HostHardwareCheckpoint): HostCheckpointRestoreResult {
        val failures = checkpoint.nodes.filter { it.maximum }.mapNotNull { maximum ->
            val minimum = checkpoint.nodes.firstOrNull { !it.maximum && it.pairedMaximumPath == maximum.path }
            // Nodes that still hold their checkpoint need no write.
            if (listOfNotNull(maximum, minimum).all { fs.read(it.path)?.toLongOrNull() == it.value && fs.mode(it.path) == it.mode }) {
                return@mapNotNull null
            }
            runCatching {
                writeCeiling(maximum.path, maximum.path, minimum?.path, maximum.value, listOf(maximum.value), minimum?.value) {}
                // A write that failed part way may have left the extra owner write bit.
                listOfNotNull(maximum, minimum).filter { fs.mode(it.path) != it.mode }.forEach { node ->
                    check(fs.mutate(listOf(HostMutation.Chmod(node.path, node.mode)))) { "cannot restore permissions of ${node.path}" }
                }
            }.exceptionOrNull()?.let { "restore failed for ${maximum.path}: ${it.message}" }
        }
        return HostCheckpointRestoreResult(failures.isEmpty(), failures)
    }

    private fun writeCeiling(
        id: String,
        maxPath: String,
        minPath: String?,
        maximum: Long,
        accepted: List<Long>,
        minimum: Long?,
        phase: (HostApplyPhase) -> Unit,
    ) {
        // A lower minimum goes first so the new ceiling may drop below the old minimum; a higher
        // one goes last, once the ceiling leaves room for it.
        val current = minPath?.let { fs.read(it)?.toLongOrNull() }
        val minimumFirst = minimum != null && (current == null || minimum < current)
        if (minimumFirst) writeValue(minPath!!, minimum!!)
        phase(HostApplyPhase.MUTATION)
        writeValue(maxPath, maximum)
        phase(HostApplyPhase.VERIFICATION)
        verifySettledHostMaximum(fs, id, maxPath, accepted, fs.mode(maxPath) ?: -1, minPath, nowNanos, waitMillis)
        if (minimum == null) return
        phase(HostApplyPhase.MUTATION)
        if (!minimumFirst) writeValue(minPath!!, minimum)
        phase(HostApplyPhase.VERIFICATION)
        check(fs.read(minPath!!)?.toLongOrNull() == minimum) { "minimum verification failed for $id" }
    }

    private fun writeValue(path: String, value: Long) {
        val mode = fs.mode(path) ?: error("cannot read permissions of $path")
        // Owner write is granted for the write only, as for governors.
        check(fs.mutate(listOf(
            HostMutation.Chmod(path, mode or 0x80),
            HostMutation.Write(path, value.toString()),
            HostMutation.Chmod(path, mode),
        ))) { "cannot write $path: ${fs.lastMutationError()}" }
    }
}
