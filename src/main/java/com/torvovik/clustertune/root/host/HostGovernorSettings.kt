/*
 * Changes CPU and GPU scaling governors on a rooted host and undoes those changes, including after
 * a crash. Each planned write is first saved as a record tagged with the current boot id, and only
 * then is the governor node written. On a later call, recovery reloads a record from the same boot
 * and puts back any governor that still holds the value this code wrote. applyOrThrow runs
 * recovery itself, writes the governors, applies the rest of the profile, and on failure rolls
 * back in reverse order before throwing HostApplyFailure. The owned map is the shared state, and
 * persist copies it to the store after every change.
 */
package com.torvovik.clustertune.root.host

class HostGovernorSettings(
    private val fs: HostFilesystem,
    private val store: GovernorSettingsStore,
    private val bootId: String,
) : AutoCloseable {
    companion object {
        @JvmStatic
        fun createIfSupported(fs: HostFilesystem, ownerUid: Int): HostGovernorSettings? {
            if (android.os.Process.myUid() != 0) return null
            val file = java.io.File("/data/local/tmp/clustertune-governors-$ownerUid")
            if (!file.exists()) android.system.Os.mkdir(file.path, 448)
            // lstat does not follow links, so a symlink shows its own file type and fails the
            // directory-type check below.
            val st = android.system.Os.lstat(file.path)
            // Only trust a root-owned directory (not a link) with mode 0700.
            check(st.st_uid == 0 && st.st_mode and 0xf000 == 0x4000 &&
                st.st_mode and 0x1ff == 448) {
                "untrusted governor recovery directory"
            }
            // requireNotNull throws if the boot id cannot be read, so no instance exists without a
            // boot tag for its records.
            return HostGovernorSettings(fs, FileGovernorSettingsStore(file),
                requireNotNull(fs.read("/proc/sys/kernel/random/boot_id")))
        }
    }

    /**
     * Maps a node id to the governor it had before any change, the name written, and the mode
     * before the change; insertion order keeps persisted records in change order.
     */
    private val owned = linkedMapOf<String, OwnedGovernor>()
    /**
     * Set only after a successful recovery, so a recovery that throws is tried again on the next
     * call.
     */
    private var recovered = false
    /**
     * Uses keys in the form domain id or "gpu:<id>"; return@forEach and return@let skip only nodes
     * without a governor path.
     */
    private fun paths(capabilities: HostCapabilities): Map<String, String> {
        val out = linkedMapOf<String, String>()
        capabilities.cpus.forEach { out[it.id] = it.governorPath ?: return@forEach }
        capabilities.gpu?.let { out["gpu:${it.id}"] = it.governorPath ?: return@let }
        return out
    }

    @Synchronized fun recoverOrThrow(capabilities: HostCapabilities) {
        if (recovered) return
        // A missing record, or one from another boot, leaves owned untouched and recovery releases
        // only what this instance already holds.
        val stored = store.load()?.takeIf { it.bootId == bootId }
        if (stored != null) {
            val allowed = paths(capabilities)
            // A duplicate id would let a later node silently overwrite an earlier one in owned, so
            // it is rejected.
            require(stored.nodes.map { it.id }.distinct().size == stored.nodes.size)
            for (node in stored.nodes) {
                // The mode must fit in the permission bits 0..511, and the id must still name a
                // governor path on this device.
                require(node.id in allowed &&
                    governorNamePattern.matches(node.original) &&
                    governorNamePattern.matches(node.applied) &&
                    node.mode in 0..511) {
                    "invalid governor recovery record"
                }
                owned[node.id] = node
            }
        }
        // Restores every owned governor that still holds its applied value, then saves the
        // now-empty owned set.
        releaseOrThrow(capabilities)
        persist()
        recovered = true
    }

    @Synchronized fun applyOrThrow(
        engine: HostApplyEngine,
        minimums: HostMinimumProtection?,
        capabilities: HostCapabilities,
        request: ApplyRequest,
    ) {
        recoverOrThrow(capabilities)
        engine.validateProfileTargets(capabilities, request)
        // A maximum-only request carries no governors, because validation forbids them, so it
        // skips all governor handling.
        if (request.maximumsOnly) {
            HostProfileApplyDispatcher.applyOrThrow(engine, capabilities, request); return
        }
        val allowed = paths(capabilities)
        val targets = linkedMapOf<String, String>()
        // Governor requests line up with capabilities.cpus by index, and a null entry leaves that
        // domain alone.
        capabilities.cpus.forEachIndexed { index, domain ->
            request.cpuGovernors.getOrNull(index)?.let { targets[domain.id] = it }
        }
        capabilities.gpu?.let { gpu -> request.gpuGovernor?.let { targets["gpu:${gpu.id}"] = it } }
        // Nothing to write and nothing held, so the profile is applied exactly as requested.
        if (targets.isEmpty() && owned.isEmpty()) {
            if (minimums != null) minimums.applyOrThrow(engine, capabilities, request)
            else HostProfileApplyDispatcher.applyOrThrow(engine, capabilities, request)
            return
        }
        // Snapshot restored by the rollback if anything below fails.
        val before = owned.toMap()
        data class Change(val id: String, val path: String, val before: String, val target: String, val mode: Int)
        // Covers requested ids plus held ids. For example, if cpu0 is requested and cpu1 is only
        // held, cpu1's target becomes its stored original, which releases it.
        val changes = (targets.keys + owned.keys).mapNotNull { id ->
            val path = allowed[id] ?: error("governor disappeared for $id")
            val current = fs.read(path)?.trim() ?: error("cannot read governor for $id")
            val mode = fs.mode(path) ?: error("cannot read governor permissions for $id")
            val ownership = owned[id]
            // A governor that is no longer requested and was changed by someone else is given up.
            if (id !in targets && ownership != null &&
                (current != ownership.applied ||
                    mode !in setOf(ownership.mode, ownership.mode or 0x80))
            ) {
                owned.remove(id)
                null
            } else {
                // 0x92 covers the write bits for owner, group and others.
                require(governorNamePattern.matches(current) && mode and 0x92 != 0) {
                    "governor is not writable for $id"
                }
                // Existence of ownership is guaranteed here, because an id is either in targets or
                // in owned.
                Change(id, path, current, targets[id] ?: ownership!!.original, mode)
            }
        }
        val written = mutableListOf<Change>()
        val mutation = runCatching {
            for (change in changes) {
                val prior = owned[change.id]
                // The record is persisted before the write, so a crash mid-write still leaves
                // something to recover. The first-seen original and mode are kept across repeated
                // applies.
                owned[change.id] = OwnedGovernor(change.id,
                    prior?.original ?: change.before,
                    change.target,
                    prior?.mode ?: change.mode)
                persist()
                written += change
                // Grant owner write for the write, then restore the original mode.
                check(fs.mutate(listOf(
                    HostMutation.Chmod(change.path, change.mode or 0x80),
                    HostMutation.WriteName(change.path, change.target),
                    HostMutation.Chmod(change.path, change.mode),
                ))) { "cannot set governor for ${change.id}: ${fs.lastMutationError()}" }
                // The node must read back the exact name and the original mode.
                check(fs.read(change.path)?.trim() == change.target &&
                    fs.mode(change.path) == change.mode) {
                    "governor verification failed for ${change.id}"
                }
            }
            // Governors are stripped so the following profile apply does not write them a second
            // time.
            val nonGovernor = request.copy(cpuGovernors = emptyList(), gpuGovernor = null)
            if (minimums != null) minimums.applyOrThrow(engine, capabilities, nonGovernor)
            else HostProfileApplyDispatcher.applyOrThrow(engine, capabilities, nonGovernor)
            // Ids that were released are dropped from ownership once the whole update succeeds.
            owned.keys.retainAll(targets.keys); persist()
        }
        // Runs only when the mutation failed, and map {} turns a successful rollback into
        // Result<Unit>.
        val rollback = mutation.recoverCatching {
            for (change in written.asReversed()) {
                val current = fs.read(change.path)?.trim()
                // Refuses to overwrite a node that another writer has changed since this call
                // wrote it.
                check(current in setOf(change.target, change.before) &&
                    fs.mode(change.path) in setOf(change.mode, change.mode or 0x80)) {
                    "external governor change during rollback for ${change.id}"
                }
                val ok = fs.mutate(listOf(
                    HostMutation.Chmod(change.path, change.mode or 0x80),
                    HostMutation.WriteName(change.path, change.before),
                    HostMutation.Chmod(change.path, change.mode),
                )); check(ok) { "governor rollback failed for ${change.id}" }
                check(fs.read(change.path)?.trim() == change.before &&
                    fs.mode(change.path) == change.mode) {
                    "governor rollback verification failed for ${change.id}"
                }
            }
            // Returns owned to its state from before this call, then persists that state.
            owned.clear(); owned.putAll(before); persist()
        }.map {}
        // The phase is ROLLBACK if undoing failed, otherwise the inner failure's phase or
        // MUTATION. Rollback counts as complete only if this rollback succeeded and the inner
        // failure did not report it incomplete.
        mutation.fold({}) { cause ->
            val failure = cause as? HostApplyFailure
            val phase = if (rollback.isFailure) HostApplyPhase.ROLLBACK
                else failure?.phase ?: HostApplyPhase.MUTATION
            val mutationState = written.isNotEmpty() || (failure?.mutationStarted ?: false)
            throw HostApplyFailure(phase, mutationState,
                rollback.isSuccess && (failure?.rollbackComplete ?: true),
                failure?.indeterminate ?: false,
                "Governor/profile update failed: ${cause.message}" +
                    rollback.exceptionOrNull()?.let { "; ${it.message}" }.orEmpty(), cause)
        }
    }

    @Synchronized fun releaseOrThrow(capabilities: HostCapabilities) {
        val allowed = paths(capabilities)
        // Iterates over a copy because entries are removed inside the loop.
        for ((id, original) in owned.toMap()) {
            val path = allowed[id] ?: error("governor disappeared for $id")
            val current = fs.read(path)?.trim()
            // Only restore governors that still hold what this class wrote.
            if (current == original.applied &&
                fs.mode(path) in setOf(original.mode, original.mode or 0x80)
            ) {
                check(fs.mutate(listOf(
                    HostMutation.Chmod(path, original.mode or 0x80),
                    HostMutation.WriteName(path, original.original),
                    HostMutation.Chmod(path, original.mode),
                ))) { "governor recovery pending for $id" }
                check(fs.read(path)?.trim() == original.original &&
                    fs.mode(path) == original.mode) {
                    "governor recovery verification failed for $id"
                }
            }
            // An entry whose node another writer changed is dropped without writing, so it is
            // never restored later.
            owned.remove(id); persist()
        }
    }
    private fun persist() = store.save(GovernorRecord(bootId, owned.values.toList()))
    override fun close() { (store as? AutoCloseable)?.close() }
}

/**
 * Allows 1 to 64 letters, digits, underscores or hyphens.
 */
internal val governorNamePattern = Regex("[A-Za-z0-9_-]{1,64}")

/**
 * Parses a list of names separated by whitespace; "performance  schedutil performance" gives
 * [performance, schedutil]. Null or blank input splits into an empty token that fails the pattern,
 * so the result is empty.
 */
internal fun parseHostGovernors(raw: String?): List<String> = raw.orEmpty()
    .split(Regex("\\s+"))
    .filter { it.matches(governorNamePattern) }
    .distinct()
    .take(64)

internal fun validateHostProfileControls(
    capabilities: HostCapabilities,
    request: ApplyRequest,
    ceilings: List<Long>,
) {
    require(request.cpuMin.isEmpty() || request.cpuMin.size == capabilities.cpus.size) { "CPU minimum count mismatch" }
    require(request.cpuGovernors.isEmpty() || request.cpuGovernors.size == capabilities.cpus.size) { "CPU governor count mismatch" }
    // && binds tighter than ||, so a non-maximum request passes, and a maximum-only one needs no
    // minimums and no governors.
    require(!request.maximumsOnly || request.cpuMin.all { it == null } && request.cpuGovernors.all { it == null } && request.gpuGovernor == null) {
        "Auto Tune maximum-only requests cannot change minimums or governors"
    }
    // ceilings is indexed like capabilities.cpus. A minimum must be positive, no higher than that
    // domain's ceiling, and one of its candidate or supported frequencies.
    capabilities.cpus.forEachIndexed { index, domain ->
        request.cpuMin.getOrNull(index)?.let { value ->
            require(value > 0L && value <= ceilings[index] && value in domain.minimumCandidates + domain.supportedFrequencies) {
                "unsupported minimum or minimum exceeds maximum for ${domain.id}"
            }
        }
        request.cpuGovernors.getOrNull(index)?.let { governor ->
            require(domain.governorPath != null && governor.matches(governorNamePattern) && governor in domain.availableGovernors) {
                "unsupported CPU governor for ${domain.id}: $governor"
            }
        }
    }
    // A GPU governor is accepted only when a GPU with a governor path exists and lists that name.
    request.gpuGovernor?.let { governor ->
        val gpu = capabilities.gpu
        require(
            gpu != null &&
                gpu.governorPath != null &&
                governor.matches(governorNamePattern) &&
                governor in gpu.availableGovernors,
        ) { "unsupported GPU governor: $governor" }
    }
}
